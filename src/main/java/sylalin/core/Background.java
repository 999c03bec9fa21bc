/*
 * Paints the backdrop each frame. draw packs skyColor into an opaque ARGB int and sets it as the
 * device's render mode. It then resolves the texture to a TextureMap when the texture is a
 * PixelBasedTexture. The drawn fields remember what was last sent, so the device renders again
 * only when one of those inputs differs.
 */
package sylalin.core;

import sylalin.core.awt.AbstractRenderer;

/**
 * Fills the frame behind the scene with the sky colour and, when its texture holds an image, with
 * that image: at its own size in the middle, or stretched over the frame.
 */
public class Background extends Bindable {
    public final FloatArrayField skyColor = new FloatArrayField(this, "skyColor", 5, new float[] { 0, 0, 0 });
    public final NodeField texture = new NodeField(this, "texture", 37, null);
    public final BooleanField stretch = new BooleanField(this, "stretch", 0, false);

    /**
     * What the last device.render call received; compared on every draw so an unchanged background
     * is not rendered again.
     */
    private TextureMap drawn;
    private boolean drawnStretched;
    private int drawnColor, drawnWidth, drawnHeight;

    public Background() {
	super(null);
    }

    public void draw(ShoutRenderer r) {
	AbstractRenderer device = r.getDevice();
	float[] c = skyColor.getValue();
	// Alpha is always 0xff; e.g. skyColor {1, 0.5, 0} gives channels 255, 128 and 0, so
	// 0xffff8000.
	int color = 0xff000000 | channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]);
	device.setRenderMode(color);
	TextureMap map = null;
	if (texture.getValue() instanceof PixelBasedTexture) {
	    PixelBasedTexture t = (PixelBasedTexture) texture.getValue();
	    t.update(r);
	    map = t.pixelSource == null ? null : t.pixelSource.textureMap;
	}
	// The device keeps the drawn background until the image, the way, the colour or the frame
	// size changes.
	if (map != drawn || stretch.value != drawnStretched || color != drawnColor || device.getWidth() != drawnWidth
		|| device.getHeight() != drawnHeight) {
	    device.render(map, stretch.value);
	    drawn = map;
	    drawnStretched = stretch.value;
	    drawnColor = color;
	    drawnWidth = device.getWidth();
	    drawnHeight = device.getHeight();
	}
    }

    /**
     * Clamps to [0, 1] before scaling, so -0.2 gives 0 and 1.3 gives 255.
     */
    private static int channel(float f) {
	return Math.round(Math.max(0, Math.min(1, f)) * 255);
    }
}
