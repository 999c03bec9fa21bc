package sylalin.core;

/**
 * Step interpolator whose value is the integer of the current key.
 */


public class IntStepInterp extends KeyframeInterpolator {

    public final IntArrayField keyValue = new IntArrayField(this, "keyValue", 0, null);
    public final IntField value = new IntField(this, "value", 0, 0);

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

        int keyIndex = getKeyIndexBeforeOrAt(fraction.value);
        if (fraction.value >= 1.0f) {
            // A fraction of 1 or more always selects the last key.
            keyIndex = key.getValue().length - 1;
        }
        // we have to reinit the last index - if the interpolator returns at the beginning
        if (fraction.value == 0.0f) {
            // Restarting at 0 lets the value be sent again even if the index is the same.
            lastKeyIndex = -1;
        }
        // A value is sent only when the key index changes. Before the first key (-1), nothing is
        // sent.
        if (lastKeyIndex != keyIndex) {
            // value should take last key if the index is the last
            if (keyIndex >= key.getValue().length - 1) {
                value.setValue(keyValue.value[key.getValue().length - 1]);
            } else if (keyIndex != -1) {
                value.setValue(keyValue.value[keyIndex]);
            }
            lastKeyIndex = keyIndex;
        }
    }
}
