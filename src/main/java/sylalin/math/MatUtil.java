/*
 * Small float-array math used for scene transforms and rotations. Matrix helpers chain: multiply
 * builds products, concatenatePath folds a node path into one matrix with it, and invert and
 * transpose3x3 feed toNormalMatrix. Results are built in scratch arrays and then copied, so most
 * methods accept the same array as source and destination. invert reports a singular matrix with
 * false and leaves its output alone, and toNormalMatrix relies on that. The quaternion and sort
 * helpers are independent of the matrix layout.
 */
package sylalin.math;

import sylalin.core.Group;
import sylalin.core.Node;

/**
 * Static helpers on vectors, quaternions and matrices. A matrix is a float[12], 3x4 and column
 * major: entries 0..2, 3..5 and 6..8 are the columns and 9..11 the translation, so
 * x' = m0*x + m3*y + m6*z + m9. A 3x3 matrix is a float[9] in the same layout.
 */
public class MatUtil {

    /**
     * Normalises a 3-vector in place and returns its length; a zero vector is left as it is.
     */
    public static float normalize(float[] v) {
	float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	if (length > 0) {
	    v[0] /= length;
	    v[1] /= length;
	    v[2] /= length;
	}
	return length;
    }

    /**
     * Uses only the first three entries.
     */
    public static float dot(float[] a, float[] b) {
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Also clears the translation entries 9..11.
     */
    public static void setIdentity(float[] m) {
	for (int i = 0; i < 12; i++)
	    m[i] = (i == 0 || i == 4 || i == 8) ? 1 : 0;
    }

    /**
     * Returns a new matrix a*b: b is applied first.
     */
    public static float[] multiply(float[] a, float[] b) {
	float[] r = new float[12];
	for (int c = 0; c < 4; c++) {
	    // k is the start index of column c in both b and r.
	    int k = c * 3;
	    for (int row = 0; row < 3; row++)
		r[k + row] = a[row] * b[k] + a[row + 3] * b[k + 1] + a[row + 6] * b[k + 2]
			+ (c == 3 ? a[row + 9] : 0);
	}
	return r;
    }

    /**
     * m = m * the transform of each Group on the path, from the root down; the last entry counts
     * only when includeLast is set. Null entries are passed over, and a null path leaves m as it is.
     */
    public static void concatenatePath(Node[] path, boolean includeLast, float[] m) {
	if (path == null)
	    return;
	// path.length - 1 leaves the final node out, for example when it is the node being placed.
	int end = includeLast ? path.length : path.length - 1;
	for (int i = 0; i < end; i++)
	    if (path[i] instanceof Group)
		System.arraycopy(multiply(m, ((Group) path[i]).getTransformMatrix()), 0, m, 0, 12);
    }

    /**
     * Writes the inverse of the affine matrix src into dst; a singular src leaves dst as it is.
     */
    public static boolean invert(float[] src, float[] dst) {
	float a = src[0], b = src[3], c = src[6];
	float d = src[1], e = src[4], f = src[7];
	float g = src[2], h = src[5], k = src[8];
	// Determinant of the 3x3 part, expanded along the first row.
	float det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
	if (det == 0)
	    return false;
	float[] r = new float[12];
	// Each entry is a cofactor over the determinant, the inverse of the 3x3 part.
	r[0] = (e * k - f * h) / det;
	r[3] = (c * h - b * k) / det;
	r[6] = (b * f - c * e) / det;
	r[1] = (f * g - d * k) / det;
	r[4] = (a * k - c * g) / det;
	r[7] = (c * d - a * f) / det;
	r[2] = (d * h - e * g) / det;
	r[5] = (b * g - a * h) / det;
	r[8] = (a * e - b * d) / det;
	// The new translation is -(R^-1 * t), so a point moved by src and then by dst returns to where
	// it was.
	for (int row = 0; row < 3; row++)
	    r[9 + row] = -(r[row] * src[9] + r[row + 3] * src[10] + r[row + 6] * src[11]);
	// r is filled first, so src and dst may be the same array.
	System.arraycopy(r, 0, dst, 0, 12);
	return true;
    }

    public static void transpose3x3(float[] src, float[] dst) {
	// Working copy, so src and dst may share an array.
	float[] t = new float[9];
	for (int c = 0; c < 3; c++)
	    for (int row = 0; row < 3; row++)
		t[row * 3 + c] = src[c * 3 + row];
	System.arraycopy(t, 0, dst, 0, 9);
    }

    /**
     * Copies the 3x3 part.
     */
    public static void extract3x3(float[] m, float[] dst) {
	System.arraycopy(m, 0, dst, 0, 9);
    }

    /**
     * The matrix that takes normals: the transpose of the inverse of the 3x3 part.
     */
    public static void toNormalMatrix(float[] m, float[] dst) {
	// invert leaves a singular matrix's output unchanged, so the result is then the identity.
	float[] inverse = new float[12];
	setIdentity(inverse);
	invert(m, inverse);
	transpose3x3(inverse, dst);
    }

    /**
     * The inverse of the rotation in m, with its scale taken out: each column normalised, then
     * transposed, so that it takes eye directions back to world directions.
     */
    public static void extractRotation(float[] m, float[] dst) {
	float[] r = new float[9];
	for (int c = 0; c < 9; c += 3) {
	    float[] column = { m[c], m[c + 1], m[c + 2] };
	    normalize(column);
	    System.arraycopy(column, 0, r, c, 3);
	}
	transpose3x3(r, dst);
    }

    /**
     * The 3x3 part of m times in, without translation; in may be out.
     */
    public static void transformDirection(float[] m, float[] in, float[] out) {
	float x = in[0], y = in[1], z = in[2];
	out[0] = m[0] * x + m[3] * y + m[6] * z;
	out[1] = m[1] * x + m[4] * y + m[7] * z;
	out[2] = m[2] * x + m[5] * y + m[8] * z;
    }

    /**
     * Sorts keys[lo..hi-1] ascending and moves items with them.
     */
    public static void sort(float[] keys, Object[] items, int lo, int hi) {
	// Insertion sort: the strict > comparison keeps items with equal keys in their old order.
	for (int i = lo + 1; i < hi; i++) {
	    float key = keys[i];
	    Object item = items[i];
	    int j = i - 1;
	    for (; j >= lo && keys[j] > key; j--) {
		keys[j + 1] = keys[j];
		items[j + 1] = items[j];
	    }
	    keys[j + 1] = key;
	    items[j + 1] = item;
	}
    }

    /**
     * Axis and angle {x, y, z, a} to a quaternion {x, y, z, w}.
     */
    public static void axisToQuat(float[] aa, int aaOffset, float[] q, int qOffset) {
	float x = aa[aaOffset], y = aa[aaOffset + 1], z = aa[aaOffset + 2];
	float half = aa[aaOffset + 3] / 2;
	float length = (float) Math.sqrt(x * x + y * y + z * z);
	// Dividing by the length makes the axis unit length. A zero axis gives s = 0, so the result is
	// (0, 0, 0, cos(a/2)).
	float s = length > 0 ? (float) Math.sin(half) / length : 0;
	q[qOffset] = x * s;
	q[qOffset + 1] = y * s;
	q[qOffset + 2] = z * s;
	q[qOffset + 3] = (float) Math.cos(half);
    }

    /**
     * A quaternion {x, y, z, w} to axis and angle; q may be aa. No rotation gives (1, 0, 0), 0.
     */
    public static void quatToAxis(float[] q, float[] aa) {
	float x = q[0], y = q[1], z = q[2];
	// Clamped so that acos never gets a value outside -1..1 from rounding.
	float w = Math.max(-1, Math.min(1, q[3]));
	float s = (float) Math.sqrt(x * x + y * y + z * z);
	// For a near-zero vector part the axis cannot be found, so the identity rotation is written.
	if (s < 1e-6f) {
	    aa[0] = 1;
	    aa[1] = aa[2] = aa[3] = 0;
	    return;
	}
	aa[0] = x / s;
	aa[1] = y / s;
	aa[2] = z / s;
	aa[3] = 2 * (float) Math.acos(w);
    }
}
