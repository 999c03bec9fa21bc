/*
 * Hosts one SylaLinCanvas that fills the applet and forwards the applet lifecycle to it: start and
 * stop run and end its render thread, and destroy removes it.
 */
package sylalin.core;

import java.applet.Applet;
import java.awt.BorderLayout;

/**
 * The applet a page names. It shows the viewer; a page author's applet that extends it fills the
 * scene root in init, after calling super.init().
 * Parameters: renderer ("opengl" for the OpenGL device), regcode and regname.
 */
public class SylaLinApplet extends Applet {
    private final SylaLinCanvas viewer = new SylaLinCanvas();

    public void init() {
	setLayout(new BorderLayout());
	add(viewer, BorderLayout.CENTER);
    }

    public void start() {
	viewer.start();
    }

    public void stop() {
	viewer.stop();
    }

    public void destroy() {
	// Removing the canvas makes AWT call its removeNotify, which releases the device.
	remove(viewer);
    }

    public SylaLinViewer getViewer() {
	return viewer;
    }
}
