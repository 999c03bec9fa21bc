/*
 * Opens the applet inside a launcher frame of 200 by 150 pixels and records what the page context
 * is asked to show. It gives tests the scene root, the software device's pixel buffer and helpers
 * that build common nodes. The constructor stops the applet and waits for the viewer to show.
 * After that, tests draw frames themselves through render and read pixels through pixel and
 * center.
 */
package sylalin.core;

import sylalin.core.awt.S3DRenderDevice;
import sylalin.launch.AppletFrame;

/**
 * Opens the viewer applet in the launcher, as a page would, and renders frames on demand.
 */
class Harness {
    final SylaLinApplet applet = new SylaLinApplet();
    final AppletFrame frame;
    final SylaLinCanvas viewer;

    /** What the page's context was asked to show: documents and status lines. */
    final java.util.Vector shown = new java.util.Vector();

    Harness(String... parameters) throws Exception {
	frame = new AppletFrame(applet, parameters) {
	    public void showDocument(java.net.URL url, String target) {
		shown.add(url + " " + target);
	    }

	    public void showStatus(String status) {
		shown.add(status);
	    }
	};
	frame.open(200, 150);
	// The applet is stopped right after opening; frames are then drawn through render.
	applet.stop();
	viewer = (SylaLinCanvas) applet.getViewer();
	// Polls up to 100 times at 20 ms, about two seconds, for the canvas to show. It goes on even
	// if the canvas never shows, then waits another 200 ms.
	for (int i = 0; i < 100 && !viewer.isShowing(); i++)
	    Thread.sleep(20);
	Thread.sleep(200);
    }

    Transform scene() {
	return viewer.getScene();
    }

    /**
     * Each call draws two frames, which is why OglTest expects the frame counter to rise by two
     * per render.
     */
    void render() {
	viewer.renderFrame();
	viewer.renderFrame();
    }

    S3DRenderDevice device() {
	// The cast holds only when the renderer's device is an S3DRenderDevice; any other device
	// throws ClassCastException here.
	return (S3DRenderDevice) viewer.getRenderer().getDevice();
    }

    /** The rendered colour at x, y, as 0xRRGGBB. */
    int pixel(int x, int y) {
	S3DRenderDevice d = device();
	// Pixels are stored row by row, so the index is y times width plus x. The mask keeps only the
	// low 24 bits.
	return d.pixels[y * d.width + x] & 0xffffff;
    }

    int center() {
	// In the 200 by 150 frame this samples (100, 75).
	return pixel(device().width / 2, device().height / 2);
    }

    void close() {
	frame.close();
    }

    static Shape shape(Geometry geometry, float r, float g, float b) {
	Material material = new Material();
	material.diffuseColor.setValue(new float[] { r, g, b });
	Appearance appearance = new Appearance();
	appearance.material.setValue(material);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	shape.geometry.setValue(geometry);
	return shape;
    }

    static Coordinate coordinate(float... points) {
	Coordinate c = new Coordinate();
	c.point.setValue(points);
	return c;
    }

    /** A square of side 2 around the origin in the z = 0 plane, facing +z. */
    static IndexedFaceSet square() {
	IndexedFaceSet ifs = new IndexedFaceSet();
	ifs.coord.setValue(coordinate(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0));
	ifs.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1 });
	return ifs;
    }

    static Transform at(float x, float y, float z, Node... children) {
	Transform t = new Transform();
	t.translation.setValue(new float[] { x, y, z });
	t.addChildren(children);
	return t;
    }

    /** A PNG, width by height, of the given colours row by row, written to a temporary file. */
    static java.net.URL png(int width, int height, int... rgb) throws Exception {
	java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
	// rgb must hold width times height values. Its scan size equals width, so each row follows the
	// previous one.
	image.setRGB(0, 0, width, height, rgb, 0, width);
	java.io.File file = java.io.File.createTempFile("texture", ".png");
	file.deleteOnExit();
	javax.imageio.ImageIO.write(image, "png", file);
	return file.toURI().toURL();
    }

    /** A texture of the image at url, loaded through the viewer. */
    PixelBasedTexture load(java.net.URL url) throws Exception {
	PixelBasedTexture texture = new PixelBasedTexture(viewer);
	texture.load(url);
	// Waits up to 200 polls of 10 ms for loading to finish. It returns the texture even if loading
	// is still going on.
	for (int i = 0; i < 200 && viewer.getResourceLoader().isLoading(); i++)
	    Thread.sleep(10);
	return texture;
    }
}
