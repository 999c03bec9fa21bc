package sylalin.core;

/**
 * Fills the frame behind the scene with the sky colour.
 */
public class Background extends Bindable {
    public final FloatArrayField skyColor = new FloatArrayField(this, "skyColor", 5, new float[] { 0, 0, 0 });

    public Background() {
	super(null);
    }

    public void draw(ShoutRenderer r) {
	float[] c = skyColor.getValue();
	r.getDevice().setRenderMode(0xff000000 | channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]));
    }

    private static int channel(float f) {
	return Math.round(Math.max(0, Math.min(1, f)) * 255);
    }
}
