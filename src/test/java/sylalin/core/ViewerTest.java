/*
 * Exercises the viewer as a whole: the running applet's screen with its banner and logo, reopening
 * in one VM, the banner link's hover and click, mouse events reaching device observers by type
 * name, and the loading label, box and bar while the resource loader holds a resource. The fake
 * handles here wait on a CountDownLatch in stop, so a test decides when a load ends by counting
 * the latch down. Screen checks read real screen pixels through java.awt.Robot and so need a
 * visible display.
 */
package sylalin.core;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ViewerTest extends ViewerCase {

    private void press(int id, int x, int y) {
	// Sends a button-1 mouse event of the given id straight to the viewer, one click, with no real
	// mouse involved.
	h.viewer.dispatchEvent(new MouseEvent(h.viewer, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false));
    }

    /** Runs the applet with a red square for a while and checks what reached the screen. */
    private void assertScreenShowsTheSceneWithTheBanner() throws Exception {
	h.scene().addChildren(new Node[] { Harness.shape(Harness.square(), 1, 0, 0) });
	// Half a second of running lets frames reach the screen; the short wait after stop lets the
	// last one settle before the capture.
	h.applet.start();
	Thread.sleep(500);
	h.applet.stop();
	Thread.sleep(100);
	Point p = h.viewer.getLocationOnScreen();
	BufferedImage shot = new Robot().createScreenCapture(new Rectangle(p.x, p.y, h.viewer.getWidth(), h.viewer.getHeight()));
	ShoutDefaults state = h.viewer.getRenderer().renderState;
	// The centre must show the square; below, counts[2] and counts[1] serve as frame width and
	// height, placing the logo pixel 16 from the right and 26 from the bottom.
	assertEquals(0xff0000, shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2) & 0xffffff);
	// the logo at the bottom right of the banner strip
	assertEquals(0xff0000, shot.getRGB(state.counts[2] - 16, state.counts[1] - 26) & 0xffffff);
	// The banner strip 5 pixels from the left edge must be black.
	assertEquals(0, shot.getRGB(5, state.counts[1] - 20) & 0xffffff);
	assertEquals("http://www.sylalin.com", state.copyrightLines[4]);
    }

    @Test
    public void runningAppletShowsTheSceneWithTheBanner() throws Exception {
	assertScreenShowsTheSceneWithTheBanner();
    }

    @Test
    public void pageOpenedAgainInTheSameVmShowsItsScene() throws Exception {
	h.render();
	// A new harness after closing the old one stands for the page opened again in the same VM.
	h.close();
	h = new Harness();
	assertScreenShowsTheSceneWithTheBanner();
    }

    @Test
    public void bannerLinkShowsOnHoverAndOpensOnClick() {
	h.render();
	// A row 30 above the bottom, inside the banner strip.
	int band = h.viewer.getRenderer().renderState.counts[1] - 30;
	press(MouseEvent.MOUSE_MOVED, 50, band);
	press(MouseEvent.MOUSE_MOVED, 50, 20);
	press(MouseEvent.MOUSE_PRESSED, 50, 20);
	// Hovering into the band and out again must have shown two status texts, the link and then an
	// empty one; the press outside the band must add none.
	assertEquals(2, h.shown.size());
	// A press inside the band must open the link, recorded as the link followed by the target
	// _new.
	press(MouseEvent.MOUSE_PRESSED, 50, band);
	assertEquals("http://www.sylalin.com", h.shown.get(0));
	assertEquals("", h.shown.get(1));
	assertEquals("http://www.sylalin.com _new", h.shown.get(2));
    }

    @Test
    public void mouseInputReachesObserversOfItsType() {
	h.render();
	final MouseInput[] seen = new MouseInput[1];
	DeviceObserver observer = new DeviceObserver() {
	    public boolean onDeviceInput(DeviceInput input, Object data) {
		seen[0] = (MouseInput) input;
		return true;
	    }
	};
	// Registered for key input only, the observer must see nothing of a mouse press.
	h.viewer.getDeviceListener().addDeviceObserver(observer, "KeyInput", null);
	press(MouseEvent.MOUSE_PRESSED, 30, 40);
	assertNull(seen[0]);
	h.viewer.getDeviceListener().addDeviceObserver(observer, "MouseInput", null);
	press(MouseEvent.MOUSE_PRESSED, 30, 40);
	assertEquals(MouseInput.DOWN, seen[0].which);
	assertEquals(30, seen[0].x);
	assertEquals(40, seen[0].y);
	assertEquals(1, seen[0].button);
	// A drag updates seen; after removal the release reaches no observer, so which stays DRAG.
	press(MouseEvent.MOUSE_DRAGGED, 31, 41);
	assertEquals(MouseInput.DRAG, seen[0].which);
	h.viewer.getDeviceListener().removeDeviceObserver(observer, "MouseInput");
	press(MouseEvent.MOUSE_RELEASED, 31, 41);
	assertEquals(MouseInput.DRAG, seen[0].which);
    }

    @Test
    public void framesShowLoadingWhileAResourceLoads() throws Exception {
	h.scene().addChildren(new Node[] { Harness.shape(Harness.square(), 1, 0, 0) });
	CountDownLatch release = new CountDownLatch(1);
	// The latch is never counted down here, so the load stays pending and the frame must show the
	// loading label with a black centre in place of the square.
	load(release);
	h.render();
	assertEquals("Loading...", h.viewer.getRenderer().renderState.label);
	assertEquals(0, h.center());

	release.countDown();
	// Waits up to 100 times 10 ms for the loader to finish before the square must show.
	for (int i = 0; i < 100 && h.viewer.getResourceLoader().isLoading(); i++)
	    Thread.sleep(10);
	h.render();
	assertEquals(0xff0000, h.center());
    }

    @Test
    public void loadingBoxShowsAfterTheDeviceBindsAgain() throws Exception {
	CountDownLatch release = new CountDownLatch(1);
	load(release);
	h.render();
	// After the device is reset and binds again, the loading box must still be drawn while the
	// load is pending.
	h.device().reset();
	h.render();
	Thread.sleep(100);
	Point p = h.viewer.getLocationOnScreen();
	// The box is 198 by 36, centred; for a 200 by 150 frame its left edge is checked at x = 1, y =
	// 57 + 10 = 67.
	ShoutDefaults state = h.viewer.getRenderer().renderState;
	// the box's light grey left edge, 198 by 36 in the middle
	int x = (state.counts[2] - 198) / 2, y = (state.counts[1] - 36) / 2 + 10;
	assertEquals(0xc0c0c0, new Robot().getPixelColor(p.x + x, p.y + y).getRGB() & 0xffffff);
	// Lets the pending load end so the loader does not stay blocked after the test.
	release.countDown();
    }

    @Test
    public void aLoadAfterEarlierOnesHaveFinishedStartsItsBarAtNothing() throws Exception {
	// Latches of count zero let these loads end at once.
	load(new CountDownLatch(0));
	load(new CountDownLatch(0));
	for (int i = 0; i < 100 && h.viewer.getResourceLoader().isLoading(); i++)
	    Thread.sleep(10);
	CountDownLatch release = new CountDownLatch(1);
	load(release);
	h.render();
	// With the earlier loads done, the new load's bar must start at scale 0, not carry their
	// progress.
	assertEquals(0, h.viewer.getRenderer().renderState.scale, 0);
	release.countDown();
    }

    @Test
    public void aLoadThatThrowsIsHeardAsFailed() throws Exception {
	final boolean[] ok = { true };
	// A loader thread on its own, outside any viewer; join makes the listener's result readable
	// before the check.
	ResourceLoaderThread thread = new ResourceLoaderThread();
	// without a latch the load throws
	thread.beginLoad(handle(null), new ResourceListener() {
	    public void loadFinished(ResourceHandle handle, boolean loaded) {
		ok[0] = loaded;
	    }

	    public void resourceLoaded(URL url, Object data) {
	    }
	});
	thread.join();
	// loaded false shows the exception was reported as a failed load.
	assertFalse(ok[0]);
    }

    /** Queues a resource whose load finishes once release is counted down. */
    private void load(CountDownLatch release) throws Exception {
	h.viewer.getResourceLoader().enqueue(handle(release));
    }

    private ResourceHandle handle(final CountDownLatch release) throws Exception {
	final URL url = new URL("file:/resource");
	// getState always reports loading and getResource returns the handle itself; only stop waits,
	// on release, and with a null release it throws NullPointerException.
	return new ResourceHandle() {
	    public int getState() {
		return STATE_LOADING;
	    }

	    public Object getResource() {
		return this;
	    }

	    public void setResource(Object object) {
	    }

	    public URL getUrl() {
		return url;
	    }

	    public void start() {
	    }

	    public void stop() {
		try {
		    release.await();
		} catch (InterruptedException e) {
		}
	    }
	};
    }
}
