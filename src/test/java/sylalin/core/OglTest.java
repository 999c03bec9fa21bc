/*
 * Runs the viewer with the OpenGL renderer parameter. The static counter and captured vertices on
 * OGLJNI show that frames and triangles go through the bridge. It also checks clip bookkeeping in
 * OGLGraphics, and that the software device takes over when OGLJNI cannot be loaded. Each harness
 * is closed in finally, so a failed assertion leaves no frame open.
 */
package sylalin.core;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.junit.Test;

import sylalin.core.awt.OGLGraphics;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.awt.ogl.bridgeB3.OGLJNI;

public class OglTest {

    @Test
    public void openGlDeviceDrawsTheSceneThroughTheBridge() throws Exception {
	Harness h = new Harness("renderer=opengl");
	try {
	    assertEquals("OGL", h.viewer.getRenderer().getDevice().getName());
	    h.scene().addChildren(new Node[] { Harness.shape(Harness.square(), 1, 0, 0) });
	    // The counter is read just before render, which draws two frames, so it must rise by
	    // exactly two.
	    int frames = OGLJNI.frames;
	    h.render();
	    assertEquals(frames + 2, OGLJNI.frames);
	    // The square's corners in coordIndex order, compared exactly.
	    assertArrayEquals(new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 }, OGLJNI.triangleVertices, 0);
	} finally {
	    h.close();
	}
    }

    @Test
    public void colouredTexturedMeshWithoutMaterialDrawsFrameAfterFrame() throws Exception {
	Harness h = new Harness("renderer=opengl");
	try {
	    IndexedFaceSet square = Harness.square();
	    TextureCoordinate uv = new TextureCoordinate();
	    uv.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
	    square.texCoord.setValue(uv);
	    Color color = new Color();
	    // Four RGB colours, one per vertex of the square.
	    color.color.setValue(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1 });
	    square.color.setValue(color);
	    Appearance appearance = new Appearance();
	    appearance.texture.setValue(h.load(Harness.png(1, 1, 0xffffff)));
	    Shape shape = new Shape();
	    shape.appearance.setValue(new Node[] { appearance });
	    shape.geometry.setValue(square);
	    h.scene().addChildren(new Node[] { shape });
	    int frames = OGLJNI.frames;
	    h.render();
	    h.render();
	    // Two renders must add four frames, so drawing goes on after the first frame.
	    assertEquals(frames + 4, OGLJNI.frames);
	} finally {
	    h.close();
	}
    }

    @Test
    public void multiMeshWithoutAppearanceOrWithANullOneIsDrawn() throws Exception {
	Harness h = new Harness("renderer=opengl");
	try {
	    Shape first = new Shape(), second = new Shape();
	    first.geometry.setValue(MultiAppearanceTest.square());
	    second.appearance.setValue(new Node[] { null });
	    second.geometry.setValue(MultiAppearanceTest.square());
	    h.scene().addChildren(new Node[] { first, second });
	    int frames = OGLJNI.frames;
	    h.render();
	    assertEquals(frames + 2, OGLJNI.frames);
	} finally {
	    h.close();
	}
    }

    @Test
    public void overlayGraphicsKeepsItsClipInTranslatedCoordinates() throws Exception {
	OGLGraphics g = new OGLGraphics(null, new java.awt.Canvas(), 0, 0, 200, 150);
	// No clip has been set yet, so there are no bounds.
	assertNull(g.getClipBounds());
	g.translate(5, 5);
	g.clipRect(1, 1, 10, 10);
	// The clip was set after translate(5, 5), and it is read back as given, (1, 1, 10, 10), not
	// shifted by 5.
	assertEquals(new Rectangle(1, 1, 10, 10), g.getClipBounds());
	// A graphics made by create carries the same clip.
	assertEquals(new Rectangle(1, 1, 10, 10), g.create().getClipBounds());
    }

    /** Runs in a class loader that has no OGLJNI, as without the native library. */
    public static class WithoutBridge implements Callable<String> {
	public String call() throws Exception {
	    Harness h = new Harness("renderer=opengl");
	    try {
		h.scene().addChildren(new Node[] { Harness.shape(Harness.square(), 1, 0, 0) });
		h.render();
		return h.device().getClass().getName() + " " + Integer.toHexString(h.center());
	    } finally {
		h.close();
	    }
	}
    }

    @Test
    public void softwareDeviceTakesOverWithoutTheBridge() throws Exception {
	// The locations the test classes and the viewer classes were loaded from, so that the child
	// loader can define them itself.
	URL[] path = { OglTest.class.getProtectionDomain().getCodeSource().getLocation(),
		SylaLinApplet.class.getProtectionDomain().getCodeSource().getLocation() };
	ClassLoader loader = new URLClassLoader(path, OglTest.class.getClassLoader()) {
	    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// OGLJNI is refused, as if it were absent.
		if (name.equals(OGLJNI.class.getName()))
		    throw new ClassNotFoundException(name);
		// Classes outside sylalin come from the parent, so the JDK, JUnit and Callable are shared
		// with this test.
		if (!name.startsWith("sylalin."))
		    return super.loadClass(name, resolve);
		// sylalin classes are defined here, child first, so that Harness and the viewer are fresh
		// copies that cannot see OGLJNI. findLoadedClass prevents defining the same class twice in
		// this loader.
		synchronized (getClassLoadingLock(name)) {
		    Class<?> c = findLoadedClass(name);
		    return c != null ? c : findClass(name);
		}
	    }
	};
	// WithoutBridge in the child loader is a different class from the one here, so it is reached
	// only through the shared Callable interface and returns a String.
	String result = ((Callable<?>) loader.loadClass(WithoutBridge.class.getName()).newInstance()).call().toString();
	// The software device must have taken over and drawn the red square at the centre.
	assertEquals(S3DRenderDevice.class.getName() + " ff0000", result);
    }
}
