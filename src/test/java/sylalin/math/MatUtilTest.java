/*
 * Checks the matrix, vector, sort and quaternion helpers on hand-worked values. Matrices are 12
 * floats: the first nine a 3 by 3 part that these expectations read column after column, the last
 * three a translation. MatUtil quaternions hold x, y, z, w, while Quaternion2's constructor takes
 * w first.
 */
package sylalin.math;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatUtilTest {
    // rotation of 90 degrees about z, then a move by (1, 2, 3): x' = -y + 1, y' = x + 2
    private final float[] turn = { 0, 1, 0, -1, 0, 0, 0, 0, 1, 1, 2, 3 };
    private final float[] twice = { 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0 };

    @Test
    public void multiplyAppliesTheRightMatrixFirst() {
	// turn times twice scales first, then turns and moves: the 3 by 3 part doubles and the move
	// stays 1, 2, 3; the other order also doubles the move, to 2, 4, 6.
	float[] m = MatUtil.multiply(turn, twice);
	assertArrayEquals(new float[] { 0, 2, 0, -2, 0, 0, 0, 0, 2, 1, 2, 3 }, m, 1e-6f);
	m = MatUtil.multiply(twice, turn);
	assertArrayEquals(new float[] { 0, 2, 0, -2, 0, 0, 0, 0, 2, 2, 4, 6 }, m, 1e-6f);
    }

    @Test
    public void invertAndNormalMatrix() {
	float[] inverse = new float[12];
	MatUtil.invert(turn, inverse);
	// The inverse turns back 90 degrees and moves by minus the turned-back translation: (1, 2, 3)
	// turned back is (2, -1, 3), negated (-2, 1, -3).
	assertArrayEquals(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1, -2, 1, -3 }, inverse, 1e-6f);
	float[] m = MatUtil.multiply(turn, inverse);
	float[] id = new float[12];
	MatUtil.setIdentity(id);
	assertArrayEquals(id, m, 1e-6f);

	float[] singular = new float[12];
	// Inverting the all-zero matrix must leave id[0] at 1; only that entry is checked.
	MatUtil.invert(singular, id);
	assertEquals(1, id[0], 0);

	float[] normal = new float[9];
	// The normal matrix is the inverse transpose of the 3 by 3 part, so a uniform scale of 2 gives
	// 0.5.
	MatUtil.toNormalMatrix(twice, normal);
	assertArrayEquals(new float[] { .5f, 0, 0, 0, .5f, 0, 0, 0, .5f }, normal, 1e-6f);
	float[] rotation = new float[9];
	// Extracting from turn times twice drops the scale of 2; the expected array is turn's 3 by 3
	// part transposed.
	MatUtil.extractRotation(MatUtil.multiply(turn, twice), rotation);
	assertArrayEquals(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 }, rotation, 1e-6f);
    }

    @Test
    public void vectorsAndDirections() {
	float[] v = { 3, 0, 4 };
	// normalize returns the length, 5 for (3, 0, 4), and scales in place to 0.6, 0, 0.8; a zero
	// vector returns 0 and stays zero.
	assertEquals(5, MatUtil.normalize(v), 1e-6f);
	assertArrayEquals(new float[] { .6f, 0, .8f }, v, 1e-6f);
	float[] zero = { 0, 0, 0 };
	assertEquals(0, MatUtil.normalize(zero), 0);
	assertArrayEquals(new float[] { 0, 0, 0 }, zero, 0);
	float[] d = { 1, 0, 0 };
	// A direction uses the 3 by 3 part only, so the move is ignored and x turns to y; source and
	// target may be the same array.
	MatUtil.transformDirection(turn, d, d);
	assertArrayEquals(new float[] { 0, 1, 0 }, d, 1e-6f);
    }

    @Test
    public void sortMovesItemsWithKeysInTheRange() {
	float[] keys = { 3, 1, 2, 0 };
	Object[] items = { "c", "a", "b", "z" };
	// The end index is exclusive: only the first three items are sorted, and z, whose key 0 is the
	// smallest, stays last because it is outside the range.
	MatUtil.sort(keys, items, 0, 3);
	assertArrayEquals(new Object[] { "a", "b", "c", "z" }, items);
    }

    @Test
    public void quaternionsAndAxisAngles() {
	float[] q = new float[4];
	// The axis (0, 0, 2) is normalised; a quarter turn gives the sine and cosine of pi/4, both the
	// square root of 0.5.
	MatUtil.axisToQuat(new float[] { 0, 0, 2, (float) Math.PI / 2 }, 0, q, 0);
	assertArrayEquals(new float[] { 0, 0, (float) Math.sqrt(.5), (float) Math.sqrt(.5) }, q, 1e-6f);
	float[] half = new float[4];
	// Halfway from identity to the quarter turn is an eighth turn, pi/4 about z; quatToAxis may
	// write over its own input.
	RotUtil.slerp(new float[] { 0, 0, 0, 1 }, q, .5f, half);
	MatUtil.quatToAxis(half, half);
	assertArrayEquals(new float[] { 0, 0, 1, (float) Math.PI / 4 }, half, 1e-6f);

	Quaternion a = new Quaternion(), b = new Quaternion();
	a.setAxisAngle(new float[] { 0, 0, 1, (float) Math.PI / 2 });
	b.setAxisAngle(new float[] { 1, 0, 0, (float) Math.PI / 2 });
	// Traced: y turned by x becomes z, which the z turn leaves; x is left by the x turn and turned
	// to y by z.
	a.mult(a, b); // x first, then z
	float[] v = { 0, 1, 0 };
	a.xform(v);
	assertArrayEquals(new float[] { 0, 0, 1 }, v, 1e-6f);
	v = new float[] { 1, 0, 0 };
	a.xform(v);
	assertArrayEquals(new float[] { 0, 1, 0 }, v, 1e-6f);
	// Only the effect of these angles is checked: they must take x to y.
	a.setEulers(new float[] { 0, (float) Math.PI / 2, (float) Math.PI / 2 });
	v = new float[] { 1, 0, 0 };
	a.xform(v);
	assertArrayEquals(new float[] { 0, 1, 0 }, v, 1e-6f);
    }

    @Test
    public void squadControlPointOfATurnThatStops() {
	// a quarter turn about z from rest, then rest: the control point leads by an eighth of a turn
	sylalin.core.math.Quaternion2 rest = new sylalin.core.math.Quaternion2(1, 0, 0, 0), turned = new sylalin.core.math.Quaternion2();
	turned.setAxisAngle(Math.PI / 2, 0, 0, 1);
	sylalin.core.math.Quaternion2 control = new sylalin.core.math.Quaternion2();
	// control is both receiver and output; the expected w and z are the cosine and sine of the
	// half-angle 5pi/16, the quarter turn's pi/4 plus pi/16.
	control.computeIntermediate(rest, turned, turned, null, control);
	assertEquals(Math.cos(5 * Math.PI / 16), control.w, 1e-9);
	assertEquals(Math.sin(5 * Math.PI / 16), control.z, 1e-9);
    }
}
