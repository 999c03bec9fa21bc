/*
 * Interpolates rotations given as axis-angle keys of four floats each. Whenever keyValue changes,
 * the keys are converted once into quaternions in keyQuats. update finds the key segment for the
 * current fraction, slerps between its two quaternions with the ramped fraction, and writes the
 * result back to value as axis-angle.
 */
package sylalin.core;

import sylalin.math.MatUtil;
import sylalin.math.RotUtil;

/**
 * An interpolator which takes rotation axis and angle values as input and
 * outputs spherically interpolated rotations.
 */

public class OrientationInterpolator extends KeyframeInterpolator implements
        FieldObserver {
    public final FloatArrayField keyValue = new FloatArrayField(this,
            "keyValue", 33, new float[0]);

    public final FloatArrayField value = new FloatArrayField(this, "value",
            32, new float[0]);

    /**
     * These scratch quaternions are reused on every update to hold the two ends of the current
     * segment.
     */
    float[] fromQuat = new float[4];

    float[] toQuat = new float[4];

    float[] keyQuats;

    /**
     * Creates a new OrientationInterpolator object.
     */
    public OrientationInterpolator() {
        keyValue.addFieldObserver(this, null);
    }

    /**
     * Used to detect field changes, in particular for the keyValue input.
     */
    public void onFieldChange(Field field, Object arg) {
        super.onFieldChange(field, arg);
        if (field == keyValue) {
            if (keyValue.value == null)
                return;

            // keyQuats has the same length as keyValue, so key k sits at offset 4k in both arrays.
            if (keyQuats == null || keyQuats.length != keyValue.value.length) {
                keyQuats = new float[keyValue.value.length];
            }

            // convert axis/angle key values to quaternions
            for (int i = 0; i < keyQuats.length; i += 4) {
                MatUtil.axisToQuat(keyValue.value, i, keyQuats, i);
            }
        }
    }

    /**
     * Update.
     */
    public void update() {
        super.update();

        if (key.value == null || keyValue.value == null) {
            return;
        }

        if (key.value.length == 0) {
            return;
        }

        // Each key needs four values, so with 3 keys keyValue must hold at least 12 floats, or
        // nothing is output.
        if (key.value.length * 4 > keyValue.value.length) {
            return;
        }

        if (value.value == null || value.value.length != 4) {
            value.value = new float[4];
        }

        int i = getKeyIndexBeforeOrAt(fraction.value);
        // A fraction before the first key is clamped to key 0, and the shift then turns the key
        // index into a float offset, so key 2 becomes offset 8.
        if (i == -1) {
            i = 0;
        }
        i <<= 2;

        // At or past the last key there is no segment to slerp, so the raw axis-angle value of
        // that key is copied.
        if (i >> 2 >= key.getValue().length - 1) {
            System.arraycopy(keyValue.value, i, value.value, 0, 4);
        } else {
            System.arraycopy(keyQuats, i, fromQuat, 0, 4);
            System.arraycopy(keyQuats, i + 4, toQuat, 0, 4);

            RotUtil.slerp(fromQuat, toQuat, getRampedKey(fraction.value, i >> 2,
                    (i >> 2) + 1), value.value);
            MatUtil.quatToAxis(value.value, value.value);
        }

        value.setValue(value.value);
    }

    /**
     * This removes the observer that the constructor registered on keyValue.
     */
    protected void finalize() throws Throwable {
        keyValue.removeFieldObserver(this);
        super.finalize();
    }

}
