package sylalin.core;

import sylalin.math.MatUtil;

/**
 * A group that places its children: they are scaled, then rotated about center, then moved by
 * translation.
 */
public class Transform extends Group {
    public final FloatArrayField translation = new FloatArrayField(this, "translation", 12, new float[] { 0, 0, 0 });
    public final FloatArrayField rotation = new FloatArrayField(this, "rotation", 32, new float[] { 0, 0, 1, 0 });
    public final FloatArrayField scale = new FloatArrayField(this, "scale", 12, new float[] { 1, 1, 1 });
    public final FloatArrayField center = new FloatArrayField(this, "center", 12, new float[] { 0, 0, 0 });

    private float[] matrix = new float[12];
    private boolean matrixDirty = true;

    public Transform() {
	translation.addFieldObserver(this, null);
	rotation.addFieldObserver(this, null);
	scale.addFieldObserver(this, null);
	center.addFieldObserver(this, null);
    }

    public void onFieldChange(Field field, Object userData) {
	if (field == translation || field == rotation || field == scale || field == center)
	    matrixDirty = true;
	super.onFieldChange(field, userData);
    }

    public float[] getTransformMatrix() {
	if (matrixDirty) {
	    float[] q = new float[4];
	    MatUtil.axisToQuat(rotation.value, 0, q, 0);
	    float x = q[0], y = q[1], z = q[2], w = q[3];
	    float[] r = { 1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
		    2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
		    2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y) };
	    float[] m = new float[12];
	    for (int c = 0; c < 9; c++)
		m[c] = r[c] * scale.value[c / 3];
	    float[] cen = center.value;
	    for (int row = 0; row < 3; row++)
		m[9 + row] = translation.value[row] + cen[row]
			- (m[row] * cen[0] + m[row + 3] * cen[1] + m[row + 6] * cen[2]);
	    matrix = m;
	    matrixDirty = false;
	}
	return matrix;
    }
}
