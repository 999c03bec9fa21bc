/*
 * Loads small PNG images through the harness and checks how textures land on the 200 by 150 frame:
 * a 2 by 2 image mapped onto a square mesh, sharing of loaded pixels through the viewer's texture
 * cache, tiling without perspective correction, and background images centred, full-frame,
 * stretched or removed.
 */
package sylalin.core;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

public class TextureTest extends ViewerCase {

    @Test
    public void imageTextureLoadsThroughTheViewerAndMapsOntoAMesh() throws Exception {
	URL url = Harness.png(2, 2, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff);
	PixelBasedTexture texture = h.load(url);
	// The loaded pixels must be the very object the viewer's cache holds for this URL.
	assertSame(texture.pixelSource, h.viewer.getTextureCache().get(url));

	IndexedFaceSet square = Harness.square();
	TextureCoordinate uv = new TextureCoordinate();
	// One u, v pair per corner, 0 to 1, so the image covers the square once.
	uv.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
	square.texCoord.setValue(uv);
	Appearance appearance = new Appearance();
	appearance.texture.setValue(texture);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	shape.geometry.setValue(square);
	h.scene().addChildren(new Node[] { shape });
	h.render();
	// The samples at 91 and 109 by 66 and 84 lie in the four quarters of the square, one texel
	// each.
	assertEquals(0xff0000, h.pixel(91, 66));
	assertEquals(0x00ff00, h.pixel(109, 66));
	assertEquals(0x0000ff, h.pixel(91, 84));
	assertEquals(0xffffff, h.pixel(109, 84));

	// a second texture of the same URL comes from the cache
	PixelBasedTexture again = new PixelBasedTexture(h.viewer);
	again.load(url);
	assertSame(texture.pixelSource, again.pixelSource);

	// drawn without perspective, coordinates up to 2 repeat the image twice, each tile whole
	texture.perspectiveCorrectField.setValue(false);
	// Coordinates up to 2 repeat the image twice each way; samples at 86, 95, 104 and 113 step 9
	// pixels across two tiles, alternating red and green.
	uv.point.setValue(new float[] { 0, 0, 2, 0, 2, 2, 0, 2 });
	h.render();
	int[] row = new int[4];
	for (int i = 0; i < 4; i++)
	    row[i] = h.pixel(86 + 9 * i, 62);
	assertArrayEquals(new int[] { 0xff0000, 0x00ff00, 0xff0000, 0x00ff00 }, row);
    }

    @Test
    public void backgroundImageSitsInTheMiddleOrStretches() throws Exception {
	Background background = new Background();
	background.skyColor.setValue(new float[] { 0, 0, 1 });
	background.texture.setValue(h.load(Harness.png(2, 2, 0xff0000, 0x00ff00, 0xff0000, 0x00ff00)));
	h.viewer.getRenderer().setBackground(background);
	h.render();
	// Unstretched, the 2 by 2 image sits at the centre: columns 99 and 100 are its red and green,
	// and the sky colour fills the rest.
	assertEquals(0xff0000, h.pixel(99, 75));
	assertEquals(0x00ff00, h.pixel(100, 75));
	assertEquals(0x0000ff, h.pixel(20, 20));

	// an image of the frame's size fills it as it is
	int[] frame = new int[200 * 150];
	// A single yellow pixel at the centre of an otherwise black 200 by 150 image.
	frame[75 * 200 + 100] = 0xffff00;
	background.texture.setValue(h.load(Harness.png(200, 150, frame)));
	h.render();
	assertEquals(0xffff00, h.pixel(100, 75));
	assertEquals(0, h.pixel(20, 20));

	// stretched, the two columns fill the frame, blended between
	background.texture.setValue(h.load(Harness.png(2, 2, 0xff0000, 0x00ff00, 0xff0000, 0x00ff00)));
	background.stretch.setValue(true);
	h.render();
	// Stretched, the left edge is expected as 0xfe rather than 0xff, and the right edge is masked
	// with 0xfefefe, allowing one unit of loss from the scaling.
	assertEquals(0xfe0000, h.pixel(0, 20));
	int middle = h.pixel(50, 20);
	// The middle must mix red and green, both over 50, with no blue; the hex value is the failure
	// message.
	assertTrue(Integer.toHexString(middle), (middle >> 16) > 50 && (middle >> 8 & 0xff) > 50 && (middle & 0xff) == 0);
	assertEquals(0x00fe00, h.pixel(199, 140) & 0xfefefe);
    }

    @Test
    public void removedBackgroundImageGivesWayToTheSkyColour() throws Exception {
	Background background = new Background();
	background.skyColor.setValue(new float[] { 0, 0, 1 });
	background.texture.setValue(h.load(Harness.png(2, 2, 0xff0000, 0x00ff00, 0xff0000, 0x00ff00)));
	background.stretch.setValue(true);
	h.viewer.getRenderer().setBackground(background);
	h.render();
	// Clearing the texture after a stretched frame must bring the sky colour back.
	background.texture.setValue(null);
	h.render();
	assertEquals(0x0000ff, h.pixel(20, 20));
    }
}
