/*
 * Holds a rotation as x, y, z, w, starting as the identity. It turns axis-angle input into the
 * quaternion through MatUtil and composes rotations in place with mult.
 */
package sylalin.math;

/**
 * A rotation as a unit quaternion, x, y, z and w.
 */
public class Quaternion {
    float x, y, z, w = 1;

    public void makeIdent() {
	x = y = z = 0;
	w = 1;
    }

    /**
     * Sets the rotation from {axis x, y, z, angle}.
     */
    public void setAxisAngle(float[] aa) {
	float[] q = new float[4];
	MatUtil.axisToQuat(aa, 0, q, 0);
	x = q[0];
	y = q[1];
	z = q[2];
	w = q[3];
    }

    /**
     * Writes {axis x, y, z, angle}.
     */
    public void getAxisAngle(float[] aa) {
	MatUtil.quatToAxis(new float[] { x, y, z, w }, aa);
    }

    /**
     * this = a * b: b is applied first. a or b may be this.
     */
    public void mult(Quaternion a, Quaternion b) {
	// All four products go into locals before any field is written, so a or b may be this.
	float nx = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
	float ny = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
	float nz = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
	float nw = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
	x = nx;
	y = ny;
	z = nz;
	w = nw;
    }

    /**
     * Rotates a 3-vector in place.
     */
    public void xform(float[] v) {
	// v + 2w (q x v) + 2 q x (q x v)
	float tx = 2 * (y * v[2] - z * v[1]);
	float ty = 2 * (z * v[0] - x * v[2]);
	float tz = 2 * (x * v[1] - y * v[0]);
	// Adds w * t + q × t, with t = 2 (q × v).
	v[0] += w * tx + y * tz - z * ty;
	v[1] += w * ty + z * tx - x * tz;
	v[2] += w * tz + x * ty - y * tx;
    }

    public void setQuat(Quaternion q) {
	x = q.x;
	y = q.y;
	z = q.z;
	w = q.w;
    }

    /**
     * Sets the rotation from {angle about y, angle about x, angle about z}, turned about x first,
     * then y, then z.
     */
    public void setEulers(float[] e) {
	Quaternion qx = new Quaternion(), qy = new Quaternion(), qz = new Quaternion();
	qx.setAxisAngle(new float[] { 1, 0, 0, e[1] });
	qy.setAxisAngle(new float[] { 0, 1, 0, e[0] });
	qz.setAxisAngle(new float[] { 0, 0, 1, e[2] });
	// this = qy * qx, then qz * this, so x turns first, then y, then z.
	mult(qy, qx);
	mult(qz, this);
    }
}
