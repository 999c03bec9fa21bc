package sylalin.core;

/**
 * Specifies navigation parameters for the viewer.
 */
public class NavigationInfo extends Bindable {
    // NavigationInfo-specific fields
    public final BooleanField headlight =
	new BooleanField(this, "headlight", 0, true);
    public final FloatField visibilityLimit =
	new FloatField(this, "visibilityLimit", 25, 0);

    /**
      * Constructs a NavigationInfo object
      */
    public NavigationInfo() {
	this(null);
    }

    /**
      * Constructs a NavigationInfo object
      * @param viewer the SylaLinViewer
      */
    public NavigationInfo(SylaLinViewer viewer) {
	super(viewer);
	
	// field map
	headlight.addFieldObserver(this, null);
    }

    /**
     * Handles changes to the field map.
     * @param source the source Field for the change.
     * @param changedObject the Field that has changed.
     */
    public void onFieldChange(Field source, Object changedObject) {
	super.onFieldChange(source, changedObject);

	// check invalidations
	if (source == headlight && getViewer() != null) {
	    // Without a viewer a headlight change goes nowhere.
	    ShoutRenderer r = getViewer().getRenderer();
	    // Only a NavigationInfo the renderer currently holds is handed to it again; any other
	    // changes without touching the renderer.
	    if (r.getNavigationInfo() == this) {
		r.setNavigationInfo(getViewer().getScene(), this);
	    }
	}
    }

    /**
      * Called by the garbage collector.
      * @exception Throwable if an exception occured
      */
    protected void finalize() throws Throwable {
	headlight.removeFieldObserver(this);
	super.finalize();
    }
}
