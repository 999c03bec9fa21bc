/*
 * Runs once per update: after the base class sets fraction, it finds the key segment that holds it
 * and stores either that segment's value, through the overridable segment method, or the last
 * keyValue.
 */
package sylalin.core;

/**
 * Interpolates one float between its keyValues, one for each key: linearly here, along a curve in
 * its subclasses. Before the first key it gives the first value, at or past the last key the last.
 */
public class ScalarInterpolator extends KeyframeInterpolator {
    public final FloatArrayField keyValue = new FloatArrayField(this, "keyValue", 0, new float[0]);
    public final FloatField value = new FloatField(this, "value", 0, 0);

    public void update() {
	super.update();
	float[] keys = key.value, values = keyValue.value;
	// Leaves value as it was when there are no keys or fewer keyValues than keys; extra keyValues
	// are ignored.
	if (keys == null || values == null || keys.length == 0 || keys.length > values.length)
	    return;
	int i = getKeyIndexBeforeOrAt(fraction.value);
	if (i == -1)
	    i = 0;
	value.setValue(i < keys.length - 1 ? segment(i, getRampedKey(fraction.value, i, i + 1)) : values[keys.length - 1]);
    }

    /**
     * The value at t (0 to 1) between key i and key i + 1.
     */
    protected float segment(int i, float t) {
	float[] v = keyValue.value;
	// With keyValue {2, 6}, segment(0, 0.25) gives 2 + 4 * 0.25 = 3.
	return v[i] + (v[i + 1] - v[i]) * t;
    }
}
