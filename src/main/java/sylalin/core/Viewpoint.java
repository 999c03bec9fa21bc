/*
 * Describes the camera through its fields and turns position and orientation into a view matrix by
 * filling a private Transform and inverting that Transform's matrix.
 */
package sylalin.core;

import sylalin.math.MatUtil;

/**
 * A camera: where it stands, where it looks (down its -z axis) and how wide it sees.
 */
public class Viewpoint extends Bindable {
    public final FloatField fieldOfView = new FloatField(this, "fieldOfView", 25, (float) (Math.PI / 4));
    public final FloatArrayField position = new FloatArrayField(this, "position", 12, new float[] { 0, 0, 10 });
    public final FloatArrayField orientation = new FloatArrayField(this, "orientation", 32, new float[] { 0, 0, 1, 0 });
    /**
     * Along which half of the view fieldOfView is measured: 1 the width, 2 the height, 3 the
     * diagonal, otherwise the smaller of width and height.
     */
    public final IntField fieldOfViewMode = new IntField(this, "fieldOfViewMode", 0, 0);

    /** Places the camera in the world: its position and orientation. */
    private final Transform place = new Transform();

    public Viewpoint() {
	this(null);
    }

    public Viewpoint(SylaLinViewer viewer) {
	super(viewer);
    }

    public int getFieldOfViewMode() {
	return fieldOfViewMode.getValue();
    }

    /**
     * The matrix that takes world coordinates into this camera's coordinates.
     */
    public float[] getMatrix() {
	place.translation.setValue(position.getValue());
	place.rotation.setValue(orientation.getValue());
	float[] m = new float[12];
	MatUtil.setIdentity(m);
	// Inverting the placement takes world points into camera space: with the default position (0,
	// 0, 10) and no turn, the world origin ends at z = -10, in front of a camera that looks down
	// -z.
	MatUtil.invert(place.getTransformMatrix(), m);
	return m;
    }
}
