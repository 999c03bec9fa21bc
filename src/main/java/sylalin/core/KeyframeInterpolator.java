package sylalin.core;

/**
 * Defines the base class for interpolators that work from keyframes with float
 * times.
 */
public abstract class KeyframeInterpolator extends Interpolator
        implements FieldObserver {

    /**
     * Scale applied to the input fraction before it is compared with the keys.
     */
    public final FloatField timeScale =
            new FloatField(this, "timeScale", 25, 1.0f);

    /**
     * The keyframe times.
     */
    public final FloatArrayField key =
            new FloatArrayField(this, "key", 26, new float[0]);

    /**
     * Search cache: the last scaled time and the index found for it.
     */
    private float lastScaledTime = -1;
    private int lastKeyIndex = 0;

    /**
     * Tries to find the key index (in {@link #key}) for the given fraction.
     *
     * @param fraction Fraction between keyframes.
     * @return Key before or at the fraction.
     */
    public int getKeyIndexBeforeOrAt(float fraction) {
        // Empty keys give 0, not -1.
        if (key.value == null || key.value.length == 0) {
            return 0;
        }
        float scaledTime = fraction;
        // A timeScale of zero or less leaves the fraction unscaled.
        if (timeScale.getValue() > 0)
            scaledTime = fraction * timeScale.getValue();

        // Before the first key the result is -1, and the cache is not updated.
        if (scaledTime < key.value[0]) {
            return -1;
        }
        int returnKey = 0;
        // get the last used index to start from there, else search from scratch
        int keyIndex = (scaledTime > lastScaledTime) ? lastKeyIndex : 0;
        for (int i = keyIndex; i < key.value.length; i++) {
            // At or past the last key, the last index is returned.
            if (i == (key.value.length - 1)) {
                returnKey = i;
                break;
            }
            if ((i == 0 && scaledTime < key.value[i])
                    || (scaledTime >= key.value[i] && scaledTime < key.value[i + 1])) {
                returnKey = i;
                break;
            }
        }
        lastKeyIndex = returnKey;
        lastScaledTime = scaledTime;
        return returnKey;
    }

    /**
     * Standard constructor.
     */
    public KeyframeInterpolator() {
        key.addFieldObserver(this, null);
    }

    /**
     * Responds to changes in fields.
     */
    public void onFieldChange(Field field, Object value) {
        if (field == key) {
            // New keys invalidate the cached index.
            lastScaledTime = -1;
            lastKeyIndex = 0;
        }
        super.onFieldChange(field, value);
    }

    /**
     * Clean up.
     */
    protected void finalize() throws Throwable {
        key.removeFieldObserver(this);
        super.finalize();
    }

    /**
     * Generates the normalized fraction, between the <code>index</code> and
     * <code>nextIndex</code> keys, from the current time.
     *
     * @param time      Current time.
     * @param index     Current key index.
     * @param nextIndex Next key index.
     * @return Normalized fraction value between the <code>index</code> and
     *         <code>nextIndex</code> keys.
     */
    public float getRampedKey(float time, int index, int nextIndex) {
        // Only adjacent key pairs are supported; anything else gives 0.
        if (index < 0 || nextIndex != index + 1) {
            return 0.0f;
        }
        if (key.value == null || key.value.length <= nextIndex) {
            return 0.0f;
        }
        float scaledTime = time;
        if (timeScale.getValue() > 0)
            scaledTime = time * timeScale.getValue();
        if (scaledTime <= key.value[index]) {
            return 0.0f;
        }
        // Keys 1 and 3 at time 2 give 0.5. The result is not clamped, so time 4 gives 1.5.
        return (scaledTime - key.value[index])
                / (key.value[nextIndex] - key.value[index]);
    }
}
