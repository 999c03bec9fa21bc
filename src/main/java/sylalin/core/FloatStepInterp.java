/*
 * Step interpolation of a single float, with one value per key, emitting a new value only when the
 * key at or before the fraction changes. Reaching fraction 1 forces the last key, and fraction 0
 * clears the remembered key so the first key is sent again.
 */
package sylalin.core;

public class FloatStepInterp extends KeyframeInterpolator {

    public final FloatArrayField keyValue = new FloatArrayField(this, "keyValue", 0, null);

    public final FloatField value = new FloatField(this, "value", 0, 0f);

    private int lastKeyIndex = -1;

    public FloatStepInterp() {
    }

    public void update() {
        super.update();

        if (key.value == null || keyValue.value == null
                || (key.value.length == 0 || key.value.length > keyValue.value.length)) {
            return;
        }

        int keyIndex = getKeyIndexBeforeOrAt(fraction.value);

        if (fraction.value >= 1f) {
            keyIndex = key.getValue().length-1;
        }
        if (fraction.value == 0) {
            // Restarting at 0 makes the following check see a change even if the index matches the
            // last run.
            lastKeyIndex = -1;
        }
        if (lastKeyIndex != keyIndex) {	// keyframe changed

            if (keyIndex >= key.getValue().length-1) {	// ramp ended
                // Uses entry n-1 of keyValue, where n is the key count, not its final element, so
                // any values past the key count are ignored.
                value.setValue(keyValue.value[key.getValue().length-1]);
            } else if (keyIndex != -1) {// otherwise (good starting keys)
                value.setValue(keyValue.value[keyIndex]);
            }

            lastKeyIndex = keyIndex;
        }
    }

}
