/*
 * Step interpolation of float arrays: on each update it takes the key at or before the current
 * fraction and copies that key's block of keyValue into value. The block width m is keyValue's
 * length divided by the key count, so every key holds m floats. Output changes only when the
 * chosen key index differs from the previous one, and a fraction of 0 clears that memory.
 */
package sylalin.core;

public class FloatArrayStepInterp extends KeyframeInterpolator {

    public final FloatArrayField keyValue = new FloatArrayField(this, "keyValue", 0, null);

    public final FloatArrayField value = new FloatArrayField(this, "value", 0, null);

    private int lastKeyIndex = -1;

    public FloatArrayStepInterp() {
    }

    public void update() {
        super.update();

        // Skip the update when there are no keys, or more keys than values, since m would then be
        // 0.
        if (key.value == null || keyValue.value == null
                || (key.value.length == 0 || key.value.length > keyValue.value.length)) {
            return;
        }

        int n = key.value.length;	// numKeys
        // Integer division, e.g. 3 keys and 6 values give m = 2.
        int m = keyValue.value.length / n;	// numValues per key

        if (value.value == null || value.value.length != m) {
            // Reallocate only when the width changes, so the same array is reused across updates.
            value.value = new float[m];
        }

        int keyIndex = getKeyIndexBeforeOrAt(fraction.value);

        if (fraction.value >= 1f) {
            keyIndex = key.getValue().length-1;
        }
        if (fraction.value == 0) {
            lastKeyIndex = -1;
        }
        if (lastKeyIndex != keyIndex) {	// keyframe changed

            if (keyIndex >= key.getValue().length-1) {	// ramp ended
                // The last key reads the final m floats: with 3 keys, 7 values and m = 2, that is
                // elements 5 and 6, not 4 and 5.
                System.arraycopy(keyValue.value, keyValue.value.length - m, value.value, 0, m);
            } else if (keyIndex != -1) {	// otherwise (good starting keys)
                // Key 1 with m = 2 copies elements 2 and 3.
                System.arraycopy(keyValue.value, m*keyIndex, value.value, 0, m);
            }

            lastKeyIndex = keyIndex;

            if (keyIndex != -1) {
                value.setValue(value.value);
            }
        }
    }
}
