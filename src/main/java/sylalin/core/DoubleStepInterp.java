/*
 * Steps a double output through its key values without blending between them. After the keyframe
 * base update, it picks the key at or before the current fraction and writes that key's value only
 * when the chosen key differs from the last one written.
 */
package sylalin.core;

/**
 * DoubleStepInterp
 *
 * @exclude
 */

public
class DoubleStepInterp extends KeyframeInterpolator {
	public final DoubleArrayField keyValue =
		new DoubleArrayField(this, "keyValue", 0, null);
	public final DoubleField value =
		new DoubleField(this, "value", 0, 0.0);

	private int lastKeyIndex = -1;

	public
	void update() {

		int keyIndex;
		super.update();

		// Keys with more entries than values would index past keyValue, so such input writes
		// nothing.
		if (key.value == null || keyValue.value == null
				|| key.value.length == 0
				|| key.value.length > keyValue.value.length) {
			return;
		}

		keyIndex = getKeyIndexBeforeOrAt(fraction.value);

		if (fraction.value >= 1) {
			keyIndex = key.getValue().length - 1;
		}

		// Resetting at fraction 0 lets a restarted cycle write again even when its key index
		// equals the last one.
		if (fraction.value == 0) {
			lastKeyIndex = -1;
		}

		if (lastKeyIndex != keyIndex) {
			if (keyIndex >= key.getValue().length - 1) {
				value.setValue(keyValue.value[key.getValue().length - 1]);
			} else if (keyIndex != -1) {
				value.setValue(keyValue.value[keyIndex]);
			}

			lastKeyIndex = keyIndex;
		}
	}
}
