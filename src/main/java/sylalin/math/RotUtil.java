/*
 * Blends two quaternions along the sphere of rotations.
 */
package sylalin.math;

/**
 * Interpolation of rotations given as quaternions {x, y, z, w}.
 */
public class RotUtil {

    /**
     * Spherical interpolation from q0 (t = 0) to q1 (t = 1) on the shorter arc.
     */
    public static void slerp(float[] q0, float[] q1, float t, float[] out) {
	double dot = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3];
	double sign = 1;
	// q and -q are the same rotation; negating q1's weight takes the shorter way.
	if (dot < 0) {
	    dot = -dot;
	    sign = -1;
	}
	dot = Math.min(1, dot);
	double s0 = 1 - t, s1 = t;
	double theta = Math.acos(dot);
	double sin = Math.sin(theta);
	// For nearly equal rotations the weights stay 1 - t and t, avoiding division by a sine near
	// zero.
	if (sin > 1e-6) {
	    s0 = Math.sin((1 - t) * theta) / sin;
	    s1 = Math.sin(t * theta) / sin;
	}
	s1 *= sign;
	for (int i = 0; i < 4; i++)
	    out[i] = (float) (s0 * q0[i] + s1 * q1[i]);
    }
}
