/*
 * Overrides segment, replacing linear interpolation with a cubic Hermite curve. Its two end
 * tangents come from the neighbouring keyValues, weighted per key by tension, continuity and bias.
 */
package sylalin.core;

/**
 * A scalar interpolator on a Kochanek-Bartels spline: tension, continuity and bias, one of each
 * for every key (0 when missing), shape the curve through the keyValues.
 */
public class TCBScalarInterpolator extends ScalarInterpolator {
    public final FloatArrayField tension = new FloatArrayField(this, "tension", 0, new float[0]);
    public final FloatArrayField continuity = new FloatArrayField(this, "continuity", 0, new float[0]);
    public final FloatArrayField bias = new FloatArrayField(this, "bias", 0, new float[0]);

    protected float segment(int i, float t) {
	float[] v = keyValue.value;
	int last = key.value.length - 1;
	// Neighbours are clamped at the ends: in the first segment p0 is p1, and in the last p3 is p2.
	float p0 = v[Math.max(i - 1, 0)], p1 = v[i], p2 = v[i + 1], p3 = v[Math.min(i + 2, last)];
	float t1 = at(tension, i), c1 = at(continuity, i), b1 = at(bias, i);
	float t2 = at(tension, i + 1), c2 = at(continuity, i + 1), b2 = at(bias, i + 1);
	// the tangent leaving key i and the one reaching key i + 1
	float out = (1 - t1) * ((1 + c1) * (1 + b1) * (p1 - p0) + (1 - c1) * (1 - b1) * (p2 - p1)) / 2;
	float in = (1 - t2) * ((1 - c2) * (1 + b2) * (p2 - p1) + (1 + c2) * (1 - b2) * (p3 - p2)) / 2;
	float t2s = t * t, t3 = t2s * t;
	// Hermite basis: t = 0 gives p1 and t = 1 gives p2, so the curve passes through each key.
	return (2 * t3 - 3 * t2s + 1) * p1 + (3 * t2s - 2 * t3) * p2 + (t3 - 2 * t2s + t) * out + (t3 - t2s) * in;
    }

    private static float at(FloatArrayField field, int i) {
	// A null or short array counts as 0 for that key.
	return field.value != null && i < field.value.length ? field.value[i] : 0;
    }
}
