/*
 * Stand-in for the browser's applet container (the host program that loads the viewer applet).
 * It gives the applet its AppletStub and AppletContext inside a Frame and runs its life cycle as
 * a browser does. It adds no parameter of its own.
 *
 * Usage: java sylalin.launch.AppletFrame [appletClass] [name=value ...]
 * A documentbase=URL parameter sets the document base; otherwise it is the working directory.
 */
package sylalin.launch;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AppletFrame extends Frame implements AppletStub, AppletContext {
    private final Applet applet;
    private final Map params = new HashMap();
    private final Map streams = new HashMap();
    private URL documentBase;

    public AppletFrame(Applet applet, String[] parameters) throws Exception {
	super(applet.getClass().getName());
	this.applet = applet;
	for (int i = 0; i < parameters.length; i++) {
	    int eq = parameters[i].indexOf('=');
	    if (eq > 0)
		params.put(parameters[i].substring(0, eq).toLowerCase(), parameters[i].substring(eq + 1));
	}
	String base = (String) params.get("documentbase");
	documentBase = base != null ? new URL(base) : new File(".").getCanonicalFile().toURI().toURL();
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		close();
	    }
	});
    }

    /**
     * Shows the applet at the given size and starts it.
     */
    public void open(int width, int height) {
	applet.setStub(this);
	add(applet);
	setSize(width, height);
	setVisible(true);
	applet.init();
	validate();
	applet.start();
    }

    public void close() {
	applet.stop();
	applet.destroy();
	dispose();
    }

    public static void main(String[] args) throws Exception {
	int first = args.length > 0 && args[0].indexOf('=') < 0 ? 1 : 0;
	String name = first == 1 ? args[0] : "sylalin.core.SylaLinApplet";
	String[] parameters = new String[args.length - first];
	System.arraycopy(args, first, parameters, 0, parameters.length);
	new AppletFrame((Applet) Class.forName(name).newInstance(), parameters).open(640, 480);
    }

    public boolean isActive() {
	return isShowing();
    }

    public URL getDocumentBase() {
	return documentBase;
    }

    public URL getCodeBase() {
	return documentBase;
    }

    public String getParameter(String name) {
	return (String) params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
	return this;
    }

    public void appletResize(int width, int height) {
	setSize(width, height);
    }

    public AudioClip getAudioClip(URL url) {
	return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Any name, even one no applet here carries, gives this frame's single applet, unlike a
     * browser's applet context, which gives null for a name it does not find.
     */
    public Applet getApplet(String name) {
	return applet;
    }

    public Enumeration getApplets() {
	return new Vector(Collections.singleton(applet)).elements();
    }

    public void showDocument(URL url) {
	showDocument(url, "_self");
    }

    /**
     * The URL and target are only printed to standard output and nothing is opened, whereas a
     * browser would show the document in the named target.
     */
    public void showDocument(URL url, String target) {
	System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
	System.out.println("status " + status);
    }

    public void setStream(String key, InputStream stream) {
	streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }
}
