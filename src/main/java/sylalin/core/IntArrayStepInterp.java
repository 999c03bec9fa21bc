package sylalin.core;

/**
 * Step interpolator whose value is the block of integers of the current key.
 */


public class IntArrayStepInterp extends KeyframeInterpolator {

    public final IntArrayField keyValue = new IntArrayField(this, "keyValue", 0, null);
    public final IntArrayField value = new IntArrayField(this, "value", 0, null);

    private int lastKeyIndex = -1;

    /**
     * Computes the interpolated value.
     */
    public void update() {
        super.update();
        // At least one value per key is required.
        if (key.value == null || keyValue.value == null ||
                key.value.length == 0 || key.value.length > keyValue.value.length) {
            return;
        }

        int keyLength = key.value.length;
        // Integer division. With 3 keys and 7 values each block holds 2, and the last key takes
        // the final 2 values (5 and 6).
        int valueLength = keyValue.value.length / keyLength;
        if (value.value == null ||
                value.value.length != valueLength) {
            value.value = new int[valueLength];
        }

        int keyIndex = getKeyIndexBeforeOrAt(fraction.value);
        // A fraction of 1 or more always selects the last key.
        if (fraction.value >= 1.0f) {
            keyIndex = key.getValue().length - 1;
        }
        // we have to reinitialize the last index - if the interpolator returns at the beginning
        if (fraction.value == 0.0f) {
            // Restarting at 0 lets the current block be sent again even if the index is the same.
            lastKeyIndex = -1;
        }
        if (lastKeyIndex != keyIndex) {
            // value should be last key if the index is the last
            if (keyIndex >= key.getValue().length - 1) {
                System.arraycopy(keyValue.value, keyValue.value.length - valueLength, value.value, 0, valueLength);
            } else if (keyIndex != -1) {
                System.arraycopy(keyValue.value, valueLength * keyIndex, value.value, 0, valueLength);
            }
            lastKeyIndex = keyIndex;
            // Before the first key (-1), no value is sent.
            if (keyIndex != -1) {
                // The array was filled in place; passing it again notifies the observers.
                value.setValue(value.value);
            }
        }
    }
}
