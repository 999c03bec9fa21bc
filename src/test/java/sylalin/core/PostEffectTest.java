/*
 * Checks the renderer's device flags and post effects on a red square added before each case:
 * rendering at half size and scaling up, edge smoothing, blending of slanted edges in fullscreen,
 * and a panorama cube filling the background. Pixels are read either from the picture shown at the
 * 200 by 150 component size or from the device's own buffer.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PostEffectTest extends ViewerCase {
    @Before
    public void addSquare() {
	h.scene().addChildren(new Node[] { Harness.shape(Harness.square(), 1, 0, 0) });
    }

    /** The device is one for the VM: what these tests ask of it is undone for later viewers. */
    @After
    public void undoTheFlags() {
	h.viewer.getRenderer().setDeviceFlags(false, false);
	h.viewer.getRenderer().setFullscreen(false);
    }

    /** The colour at x, y of the picture the device shows, at the component's size. */
    private int shown(int x, int y) {
	// The stride is always 200, the component's width, even when the device renders at half width;
	// the mask drops the alpha byte.
	return h.device().renderPixels[y * 200 + x] & 0xffffff;
    }

    @Test
    public void doubleSizeRendersAtHalfAndScalesUp() {
	// With the first flag, the device must render 100 wide while the shown picture keeps full
	// size: centre 100, 75 red, corner black.
	h.viewer.getRenderer().setDeviceFlags(true, false);
	h.render();
	assertEquals(100, h.device().width);
	assertEquals(0xff0000, shown(100, 75));
	assertEquals(0, shown(10, 10));
	// the edge of the square, x = 82 at full size, stays sharp when interleaved
	assertEquals(0xff0000, shown(84, 75));
	assertEquals(0, shown(79, 75));

	// Both flags together must still give a red centre and a black corner.
	h.viewer.getRenderer().setDeviceFlags(true, true);
	h.render();
	assertEquals(0xff0000, shown(100, 75));
	assertEquals(0, shown(10, 10));
    }

    @Test
    public void smoothingAndAntiAliasSoftenEdges() {
	h.render();
	int x = 0;
	// Walks right along row 75 to the first lit pixel, the square's left edge, which unsmoothed
	// must be full red.
	while (h.pixel(x, 75) == 0)
	    x++;
	assertEquals(0xff0000, h.pixel(x, 75));

	h.viewer.getRenderer().setDeviceFlags(false, true);
	h.render();
	// With the second flag alone, that same pixel's red must fall strictly between 0 and 255, a
	// blend of square and black, while the centre stays pure red.
	int edge = h.pixel(x, 75) >> 16;
	assertTrue(edge > 0 && edge < 255);
	assertEquals(0xff0000, h.center());
    }

    /**
     * Counts device pixels whose red is neither 0 nor 255; a red square on black has no such pixel
     * unless edges are blended.
     */
    private int blended() {
	int count = 0;
	for (int i = 0; i < h.device().pixels.length; i++) {
	    int red = h.device().pixels[i] >> 16 & 0xff;
	    if (red > 0 && red < 255)
		count++;
	}
	return count;
    }

    @Test
    public void antiAliasBlendsTheStairsOfASlantedEdge() {
	// A half-radian turn about z slants the edges into stairs: without fullscreen no pixel is
	// blended, with it more than 20 must be.
	h.scene().rotation.setValue(new float[] { 0, 0, 1, .5f });
	h.render();
	assertEquals(0, blended());
	h.viewer.getRenderer().setFullscreen(true);
	h.render();
	assertTrue(blended() > 20);
    }

    @Test
    public void panoramaFillsTheBackgroundWithItsCube() throws Exception {
	// i % 24 is the column and / 4 picks the face, so column 9 is face 2, cyan.
	int[] strip = new int[4 * 24];
	// left, back, right, front, up and down faces, side by side
	int[] faces = { 0x0000ff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xffffff };
	for (int i = 0; i < strip.length; i++)
	    strip[i] = faces[i % 24 / 4];
	PixelBasedTexture all = h.load(Harness.png(24, 4, strip));
	EnvironmentCubeMap cube = new EnvironmentCubeMap();
	cube.allTextures.setValue(all);
	Panorama panorama = new Panorama();
	panorama.environmentCubeMap.setValue(cube);
	h.scene().addChildren(new Node[] { panorama });
	h.render();
	// The square still covers the centre; the corner at 10, 10 must show the back face, yellow.
	assertEquals(0xff0000, h.center());
	assertEquals(0xffff00, h.pixel(10, 10));
	Viewpoint view = h.viewer.getRenderer().getViewpoint();
	view.orientation.setValue(new float[] { 0, 1, 0, (float) Math.PI / 2 });
	h.render();
	// turned to -x, where the square is out of sight: the left face
	assertEquals(0x0000ff, h.center());
	// A quarter turn about x tilts the view so the centre must show the up face, magenta.
	view.orientation.setValue(new float[] { 1, 0, 0, (float) Math.PI / 2 });
	h.render();
	assertEquals(0xff00ff, h.center());
    }
}
