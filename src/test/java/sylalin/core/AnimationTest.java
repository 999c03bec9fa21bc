/*
 * Each test gives an interpolator or event node its key times and key values, sets its input
 * field, and reads its output field right away. No time passes between the two. The keys helper
 * fills in the key times and returns the same object typed for chaining.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Setting an interpolator's fraction sets its value from its keys.
 */
public class AnimationTest {
    private static final float PI = (float) Math.PI;

    /**
     * Writes the key times into key and returns the same object.
     */
    private static <T extends KeyframeInterpolator> T keys(T interpolator, float... keys) {
	interpolator.key.setValue(keys);
	return interpolator;
    }

    @Test
    public void stepInterpolatorsHoldTheValueOfTheKeyBefore() {
	FloatStepInterp f = keys(new FloatStepInterp(), 0, .5f, 1);
	f.keyValue.setValue(new float[] { 1, 2, 3 });
	IntStepInterp i = keys(new IntStepInterp(), 0, .5f, 1);
	i.keyValue.setValue(new int[] { 10, 20, 30 });
	Node a = new Group(), b = new Group();
	NodeStepInterp n = keys(new NodeStepInterp(), 0, .5f);
	n.keyValue.setValue(new Node[] { a, b });
	// 0.2 is in the first interval and 0.6 in the second. 1.5 is past the last key, which holds
	// the last value; the node keys stop at 0.5, so both 0.6 and 1.5 give b.
	float[] fractions = { .2f, .6f, 1.5f };
	float[] floats = { 1, 2, 3 };
	int[] ints = { 10, 20, 30 };
	Node[] nodes = { a, b, b };
	for (int k = 0; k < 3; k++) {
	    f.fraction.setValue(fractions[k]);
	    i.fraction.setValue(fractions[k]);
	    n.fraction.setValue(fractions[k]);
	    assertEquals(floats[k], f.value.getValue(), 0);
	    assertEquals(ints[k], i.value.getValue());
	    assertSame(nodes[k], n.value.getValue());
	}
    }

    @Test
    public void scalarInterpolatorsFollowTheirCurves() {
	ScalarInterpolator linear = keys(new ScalarInterpolator(), 0, 1);
	linear.keyValue.setValue(new float[] { 0, 20 });
	linear.fraction.setValue(.25f);
	// A quarter of the way from 0 to 20 is 5; 1.2 and -1 clamp to the end values.
	assertEquals(5, linear.value.getValue(), 1e-6);
	linear.fraction.setValue(1.2f);
	assertEquals(20, linear.value.getValue(), 1e-6);
	linear.fraction.setValue(-1);
	assertEquals(0, linear.value.getValue(), 1e-6);

	TCBScalarInterpolator tcb = keys(new TCBScalarInterpolator(), 0, .5f, 1);
	tcb.keyValue.setValue(new float[] { 0, 10, 0 });
	tcb.fraction.setValue(.25f);
	assertEquals(5.625, tcb.value.getValue(), 1e-5);
	tcb.tension.setValue(new float[] { 1, 1, 1 });
	tcb.fraction.setValue(.25f);
	// Tension 1 makes the tangents zero. Halfway through the first segment the Hermite weight 3s²
	// - 2s³ is 0.5, giving 5.
	assertEquals(5, tcb.value.getValue(), 1e-5);

	BezierScalarInterpolator bezier = keys(new BezierScalarInterpolator(), 0, 1);
	bezier.keyValue.setValue(new float[] { 0, 10 });
	bezier.fraction.setValue(.5f);
	// With no control points the curve is a straight line, so halfway is 5.
	assertEquals(5, bezier.value.getValue(), 1e-5);
	bezier.controlPoint.setValue(new float[] { 10, 10 });
	bezier.fraction.setValue(.5f);
	// This is a cubic with points 0, 10, 10, 10 at t = 0.5: 0.375 * 10 + 0.375 * 10 + 0.125 * 10 =
	// 8.75.
	assertEquals(8.75, bezier.value.getValue(), 1e-5);
    }

    @Test
    public void eulerInterpolatorTurnsItsAxisAnglesIntoOneRotation() {
	ScalarInterpolator yaw = keys(new ScalarInterpolator(), 0, 1);
	yaw.keyValue.setValue(new float[] { 0, PI / 2 });
	EulerXYZInterpolator euler = new EulerXYZInterpolator();
	euler.yInterpolator.setValue(yaw);
	euler.fraction.setValue(.5f);
	// The Euler interpolator passes its fraction on to the y interpolator.
	assertEquals(.5f, yaw.fraction.getValue(), 0);
	// The y angle is halfway to PI/2, so the result is a turn of PI/4 about y as axis-angle.
	assertArrayEquals(new float[] { 0, 1, 0, PI / 4 }, euler.value.getValue(), 1e-5f);
    }

    @Test
    public void orientationInterpolatorTurnsAlongTheShorterArc() {
	OrientationInterpolator o = keys(new OrientationInterpolator(), 0, 1);
	o.keyValue.setValue(new float[] { 0, 0, 1, 0, 0, 0, 1, PI / 2 });
	o.fraction.setValue(.5f);
	// Both keys turn about z, from 0 to PI/2, so halfway is PI/4.
	assertArrayEquals(new float[] { 0, 0, 1, PI / 4 }, o.value.getValue(), 1e-5f);
	o.fraction.setValue(2);
	assertArrayEquals(new float[] { 0, 0, 1, PI / 2 }, o.value.getValue(), 1e-5f);
    }

    @Test
    public void coordinateInterpolatorsBlendPointLists() {
	CoordinateInterpolator c = keys(new CoordinateInterpolator(), 0, 1);
	c.keyValue.setValue(new float[] { 0, 0, 0, 2, 4, 6 });
	c.fraction.setValue(.5f);
	// Each coordinate is the midpoint of its two keys.
	assertArrayEquals(new float[] { 1, 2, 3 }, c.value.getValue(), 1e-6f);

	CoordinateNodeInterp n = keys(new CoordinateNodeInterp(), 0, 1);
	n.keyValue.setValue(new Node[] { Harness.coordinate(0, 0, 0), Harness.coordinate(2, 4, 6) });
	n.fraction.setValue(.25f);
	assertArrayEquals(new float[] { .5f, 1, 1.5f }, n.value.getValue(), 1e-6f);
	n.fraction.setValue(1);
	assertArrayEquals(new float[] { 2, 4, 6 }, n.value.getValue(), 1e-6f);
    }

    @Test
    public void remapperAndEventConverterPassTheirValuesOn() {
	FractionRemapper remap = new FractionRemapper();
	remap.startKey.setValue(2);
	remap.endKey.setValue(6);
	remap.timeScale.setValue(10);
	remap.inFraction.setValue(.5f);
	assertEquals(.4f, remap.outFraction.getValue(), 1e-6);
	remap.isPunchedIn.setValue(true);
	remap.inFraction.setValue(.7f);
	// Once punched in, a new inFraction leaves outFraction at 0.4.
	assertEquals(.4f, remap.outFraction.getValue(), 1e-6);

	DoubleEventToInteger event = new DoubleEventToInteger();
	event.intField.setValue(3);
	final int[] seen = new int[1];
	event.intField.addFieldObserver(new FieldObserver() {
	    public void onFieldChange(Field field, Object data) {
		seen[0] = ((IntField) field).getValue();
	    }
	}, null);
	event.doubleField.setValue(1.5);
	// The observer sees intField's value 3, not anything taken from 1.5.
	assertEquals(3, seen[0]);
    }

    @Test
    public void currentTimeStepEmitsTheClockTimeWhenTheKeyChanges() {
	CurrentTimeStepInterp time = keys(new CurrentTimeStepInterp(), 0, .5f);
	time.setViewer(new SylaLinCanvas());
	double before = System.currentTimeMillis() / 1000.0;
	time.fraction.setValue(.7f);
	double first = time.value.getValue();
	assertTrue(first >= before && first <= System.currentTimeMillis() / 1000.0);
	time.value.setValue(0);
	// 0.8 is still in the same key interval as 0.7, so the value keeps the 0 written above.
	time.fraction.setValue(.8f);
	assertEquals(0, time.value.getValue(), 0);
    }
}
