/*
 * Owns the scene root, clock, texture cache, resource loader and input listener that the nodes
 * reach through SylaLinViewer. The renderer is created in addNotify, since it needs the
 * component's parents, and is released from the shared device in removeNotify. A daemon thread
 * made by start calls renderFrame about every 20 ms. It draws the loading frame while resources
 * load and the scene otherwise; stop ends it by clearing the thread field.
 */
package sylalin.core;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;

/**
 * The viewer: a component that renders its scene root through a ShoutRenderer frame after frame,
 * or a LoadingInfo frame while resources are loading. The device draws on it directly.
 */
public class SylaLinCanvas extends Canvas implements SylaLinViewer, Runnable {
    private final Clock clock = new Clock();
    private final Hashtable textureCache = new Hashtable();
    private final ResourceLoader resourceLoader = new ResourceLoader();
    private final DeviceListener deviceListener = new DeviceListener(clock);
    private final Transform scene = new Transform();
    private final LoadingInfo loadingInfo = new LoadingInfo();
    private ShoutRenderer renderer;
    /**
     * Volatile so the render thread sees the null that stop writes; run exits once this no longer
     * names it, and a new start replaces an old thread.
     */
    private volatile Thread thread;

    public SylaLinCanvas() {
	addMouseListener(deviceListener);
	addMouseMotionListener(deviceListener);
	addComponentListener(new ComponentAdapter() {
	    public void componentResized(ComponentEvent e) {
		// Resizes before addNotify are ignored; the renderer starts at the size the component has
		// at that point.
		if (renderer != null)
		    renderer.setViewSize(getWidth(), getHeight());
	    }
	});
    }

    /**
     * Makes the renderer once the viewer has its parents and peer: it reads the applet's
     * parameters.
     */
    public void addNotify() {
	super.addNotify();
	// Made once: after removeNotify and a later addNotify, the same renderer is reused.
	if (renderer == null) {
	    renderer = new ShoutRenderer(this, null, getWidth(), getHeight());
	    renderer.setNavigationInfo(scene, new NavigationInfo(this));
	    new LinkHoverObserver().setViewer(this);
	}
    }

    /**
     * The viewer goes away: the device, one for the VM, lets go of it, so that a later viewer's
     * frames reach their own component.
     */
    public void removeNotify() {
	if (renderer != null)
	    renderer.clearDevice();
	super.removeNotify();
    }

    /**
     * Renders one frame.
     */
    public void renderFrame() {
	if (renderer == null)
	    return;
	// While loading, the scene is not rendered at all; the progress frame is drawn instead.
	if (resourceLoader.isLoading()) {
	    loadingInfo.fractionLoaded.setValue(resourceLoader.getFractionLoaded());
	    loadingInfo.message.setValue("Loading...");
	    renderer.render(loadingInfo);
	} else {
	    renderer.render(scene);
	}
    }

    public void run() {
	while (thread == Thread.currentThread()) {
	    renderFrame();
	    try {
		Thread.sleep(20);
	    } catch (InterruptedException e) {
		return;
	    }
	}
    }

    public void start() {
	thread = new Thread(this, "sylalin render");
	// A daemon thread does not keep the VM alive once the applet is gone.
	thread.setDaemon(true);
	thread.start();
    }

    public void stop() {
	thread = null;
    }

    /**
     * The device draws on the component itself.
     */
    public void update(Graphics g) {
    }

    /**
     * Left empty too, so repaint requests draw nothing over the device's frames.
     */
    public void paint(Graphics g) {
    }

    /**
     * The applet that holds this viewer, or the viewer itself outside an applet.
     */
    public Component getComponent() {
	// Walks up the parent chain to the first Applet.
	for (Component c = getParent(); c != null; c = c.getParent())
	    if (c instanceof Applet)
		return c;
	return this;
    }

    public ShoutRenderer getRenderer() {
	return renderer;
    }

    public Transform getScene() {
	return scene;
    }

    public Clock getClock() {
	return clock;
    }

    public Hashtable getTextureCache() {
	return textureCache;
    }

    public ResourceLoader getResourceLoader() {
	return resourceLoader;
    }

    public DeviceListener getDeviceListener() {
	return deviceListener;
    }
}
