/*
 * Base for environment maps: it holds the tint and style fields, maps the style string to a code,
 * and derives the level values that subclasses copy into an appearance from a square image size.
 */
package sylalin.core;

/**
 * EnvironmentMap
 *
 * @exclude
 */
public abstract class EnvironmentMap
		extends BaseMap {

	public final FloatArrayField tintColor =
		new FloatArrayField(this, "tintColor", 5,
							new float[]{1.0f, 1.0f, 1.0f});
	public final StringField style =
		new StringField(this, "style", 17, "ADD");

	protected static final int STYLE_ADD = 0;
	protected static final int STYLE_MODULATE = 1;
	protected static final int STYLE_LIGHT_MAP = 2;

	boolean hasImage;
	boolean downscaled;

	int size;
	int maxLevel;
	int scaleRatio;
	int levelIndex;
	int baseLevel;
	int shiftAmount;

	/**
	 * The match ignores case. Null, or anything other than modulate or light_map, gives ADD.
	 */
	protected int getStyleCode() {

		if (style.getValue() != null) {
			String value = style.getValue().toLowerCase();

			if (value.equals("modulate")) {
				return STYLE_MODULATE;
			}

			if (value.equals("light_map")) {
				return STYLE_LIGHT_MAP;
			}
		}

		return STYLE_ADD;
	}

	/**
	 * Only sizes 4096 >> i for i from 0 to 11 are accepted; any other size clears hasImage. Size
	 * 256 gives baseLevel 4, levelIndex 5, scaleRatio 16 and shift 0. Size 1024 gives ratio 4 and
	 * shift 2, not downscaled. Size 64 gives ratio 64 and shift 2, downscaled.
	 */
	void computeLevel(int size) {

		levelIndex = -1;

		for (int i = 0; i < 12; i++) {
			if (size == (4096 >> i)) {
				levelIndex = i;
				break;
			}
		}

		if (levelIndex == -1) {
			hasImage = false;
			return;
		}

		baseLevel = levelIndex;
		levelIndex++;

		scaleRatio = (4096 / size);
		shiftAmount = scaleRatio;

		if (shiftAmount == 16) {
			shiftAmount = 0;
			return;
		}

		if (shiftAmount < 16) {
			downscaled = false;

			for (int i = 1; i <= 4; i++) {
				if (shiftAmount << i == 16) {
					shiftAmount = i;
					return;
				}
			}
		} else if (shiftAmount > 16) {
			downscaled = true;

			for (int i = 1; i < 8; i++) {
				if (shiftAmount >> i == 16) {
					shiftAmount = i;
					return;
				}
			}
		}
	}

}
