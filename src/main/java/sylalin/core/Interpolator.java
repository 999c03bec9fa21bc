/*
 * Observes its own fraction field, so every setValue on it, even an unchanged one, runs update;
 * subclasses override update to compute their output.
 */
package sylalin.core;

/**
 * Sets its value from its fraction: every time the fraction is set, update runs.
 */
public abstract class Interpolator extends Node implements FieldObserver {
    public final FloatField fraction = new FloatField(this, "fraction", 26, 0);

    public Interpolator() {
	fraction.addFieldObserver(this, null);
    }

    public void onFieldChange(Field field, Object userData) {
	if (field == fraction)
	    update();
    }

    /**
     * Brings the value up to date with the fraction.
     */
    public void update() {
    }
}
