package sylalin.core.awt;

/**
 *  StateSnapshot is an interface that defines methods for saving and restoring "states"
 *  of a renderer.
 *
 *  A state stores the settings of a rendering operation : MultiAppearance, transform matrix,
 *  light settings, etc.
 */

public interface StateSnapshot {

	/**
	 *  Should save the state by assigning the current values to internal fields.
	 */
	public void save(AbstractRenderer target);

	/**
	 *  Should restore the state by passing the internal values back to the target.
	 */
	public void restore(AbstractRenderer target);

}
