/*
 * Evaluates one cubic Bezier segment from keyValue[i] to keyValue[i + 1] at local parameter t,
 * taking the inner handles from controlPoint when it holds enough of them.
 */
package sylalin.core;

/**
 * A scalar interpolator on cubic Bezier segments: controlPoint holds two handles for each segment,
 * the one leaving key i and the one reaching key i + 1. Without them a segment is a straight line.
 */
public class BezierScalarInterpolator extends ScalarInterpolator {
    public final FloatArrayField controlPoint = new FloatArrayField(this, "controlPoint", 0, new float[0]);

    protected float segment(int i, float t) {
	float[] v = keyValue.value, c = controlPoint.value;
	float p0 = v[i], p3 = v[i + 1];
	// Segment i needs entries 2i and 2i+1, so at least 2i+2 values; otherwise the handles sit at
	// one and two thirds, e.g. keys 0 and 3 give 0, 1, 2, 3 and the value 3t.
	boolean handles = c != null && c.length >= 2 * i + 2;
	float p1 = handles ? c[2 * i] : p0 + (p3 - p0) / 3;
	float p2 = handles ? c[2 * i + 1] : p0 + 2 * (p3 - p0) / 3;
	float s = 1 - t;
	return s * s * s * p0 + 3 * s * s * t * p1 + 3 * s * t * t * p2 + t * t * t * p3;
    }
}
