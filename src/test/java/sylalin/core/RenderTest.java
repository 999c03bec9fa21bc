/*
 * Renders small scenes through the harness and checks single pixels of the 200 by 150 frame: where
 * a lit square projects and how it moves, headlight shading, culling, blending of a
 * half-transparent square, observer calls, the unlit default for a shape without material, and a
 * viewpoint placed by a transform path. Where nothing is drawn and no Background sets a sky, the
 * frame is expected black.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class RenderTest extends ViewerCase {

    /**
     * Channel helpers for the 0xRRGGBB values the harness returns.
     */
    private static int red(int rgb) {
	return rgb >> 16 & 0xff;
    }

    private static int blue(int rgb) {
	return rgb & 0xff;
    }

    @Test
    public void litShapeShowsWhereItProjectsAndMovesWithItsTransform() {
	Transform t = Harness.at(0, 0, 0, Harness.shape(Harness.square(), 1, 0, 0));
	h.scene().addChildren(new Node[] { t });
	h.render();
	assertEquals(0xff0000, h.center());
	assertEquals(0, h.pixel(10, 10));

	// Moved 3 along x, the square must leave the centre and cover pixel 154, 75 instead.
	t.translation.setValue(new float[] { 3, 0, 0 });
	h.render();
	assertEquals(0, h.center());
	assertEquals(0xff0000, h.pixel(100 + 54, 75));
    }

    @Test
    public void headlightShadesByAngleAndOffLeavesTheShapeDark() {
	Background sky = new Background();
	sky.skyColor.setValue(new float[] { 0, 0, 1 });
	h.viewer.getRenderer().setBackground(sky);
	Transform t = Harness.at(0, 0, 0, Harness.shape(Harness.square(), 1, 0, 0));
	// Turned pi/3 about y, the square meets the headlight at 60 degrees; cos 60 = 0.5 gives red
	// near 127 of 255, within 2.
	t.rotation.setValue(new float[] { 0, 1, 0, (float) Math.PI / 3 });
	h.scene().addChildren(new Node[] { t });
	h.render();
	assertEquals(0x0000ff, h.pixel(5, 5));
	assertEquals(127, red(h.center()), 2);

	// With the headlight off and no other light, the square is black while the sky still fills the
	// corner.
	h.viewer.getRenderer().getNavigationInfo().headlight.setValue(false);
	h.render();
	assertEquals(0, h.center());
	assertEquals(0x0000ff, h.pixel(5, 5));
    }

    @Test
    public void shapesOutsideTheViewAreNotDrawn() {
	// One square at z = 20 and one at x = 30 both lie outside the view, so every pixel must stay
	// black.
	h.scene().addChildren(new Node[] { Harness.at(0, 0, 20, Harness.shape(Harness.square(), 1, 0, 0)),
		Harness.at(30, 0, 0, Harness.shape(Harness.square(), 1, 0, 0)) });
	h.render();
	int[] pixels = h.device().pixels;
	for (int i = 0; i < pixels.length; i++)
	    assertEquals(0, pixels[i] & 0xffffff);
    }

    @Test
    public void transparentShapeBlendsOverAnOpaqueOne() {
	// Transparency 0.5 is set on the material of the shape's first Appearance; the casts throw if
	// those nodes are of other types.
	Shape glass = Harness.shape(Harness.square(), 1, 0, 0);
	((Material) ((Appearance) glass.appearance.getValue()[0]).material.getValue()).transparency.setValue(.5f);
	h.scene().addChildren(new Node[] { glass, Harness.at(0, 0, -1, Harness.shape(Harness.square(), 0, 0, 1)) });
	h.render();
	int c = h.center();
	// Half red over the blue square one unit behind gives about 128 in each channel, within 3.
	assertEquals(128, red(c), 3);
	assertEquals(128, blue(c), 3);
    }

    @Test
    public void renderObserversSeeEveryFrame() {
	final int[] calls = new int[2];
	h.viewer.getRenderer().addRenderObserver(new RenderObserver() {
	    public void onPreRender(ShoutRenderer r, Object data) {
		calls[0]++;
	    }

	    public void onPostRender(ShoutRenderer r, Object data) {
		calls[1]++;
	    }
	}, null);
	h.render();
	// One h.render() must bring two pre-render and two post-render calls.
	assertArrayEquals(new int[] { 2, 2 }, calls);
    }

    @Test
    public void shapeWithoutMaterialIsDrawnUnlitWhite() {
	Shape plain = new Shape();
	plain.geometry.setValue(new Cone());
	// The red square at x = 3 is off centre, so the centre shows the material-less cone, which
	// must be white.
	h.scene().addChildren(new Node[] { Harness.at(3, 0, 0, Harness.shape(Harness.square(), 1, 0, 0)), plain });
	h.render();
	assertEquals(0xffffff, h.center());
    }

    @Test
    public void viewpointUnderATransformLooksFromWhereThePathPlacesIt() {
	Transform target = Harness.at(5, 0, 0, Harness.shape(Harness.square(), 1, 0, 0));
	h.scene().addChildren(new Node[] { target });
	Viewpoint camera = new Viewpoint();
	Transform carrier = Harness.at(5, 0, 0, camera);
	// The path puts the camera under carrier, so carrier's move of 5 along x brings it in front of
	// the target at x = 5.
	h.viewer.getRenderer().setViewpointWithPath(camera, new Node[] { carrier, camera });
	h.render();
	assertEquals(0xff0000, h.center());

	// turned a quarter about y, the camera at z = 10 stands at x = 10 and looks along -x
	carrier.translation.setValue(new float[] { 0, 0, 0 });
	carrier.rotation.setValue(new float[] { 0, 1, 0, (float) Math.PI / 2 });
	// The target goes 50 up out of sight, and a blue square turned to face +x at the origin is
	// what the camera must see.
	target.translation.setValue(new float[] { 0, 50, 0 });
	Transform wall = Harness.at(0, 0, 0, Harness.shape(Harness.square(), 0, 0, 1));
	wall.rotation.setValue(new float[] { 0, 1, 0, (float) Math.PI / 2 });
	h.scene().addChildren(new Node[] { wall });
	h.render();
	assertEquals(0x0000ff, h.center());
    }
}
