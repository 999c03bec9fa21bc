/*
 * Base for nodes used one at a time; its onFieldChange does nothing, so subclasses override it to
 * react.
 */
package sylalin.core;

/**
 * A node of which the viewer uses one at a time, such as a Viewpoint or a NavigationInfo.
 */
public abstract class Bindable extends Node implements FieldObserver {

    public Bindable(SylaLinViewer viewer) {
	super(viewer);
    }

    public void onFieldChange(Field field, Object userData) {
    }
}
