/*
 * Composes its fields into a cached 3x4 matrix, which is rebuilt when an observed field changes.
 * In the matrix, m[0..8] holds three rotation-scale columns, column j at m[3j..3j+2], and m[9..11]
 * holds the translation. preparePass turns the children's box into this node's local box. drawPass
 * multiplies the matrix onto the camera matrix, culls the children's box, draws the children, and
 * restores the camera matrix, rendered flag and transform-dirty flag for the siblings.
 */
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

    /**
     * Replaced rather than edited when rebuilt, so an array handed out earlier keeps its old
     * values.
     */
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
	// The Group handling still runs for every field.
	super.onFieldChange(field, userData);
    }

    private final float[] bboxMin = new float[3];
    private final float[] bboxMax = new float[3];

    void preparePass(ShoutRenderer ctx) {
	super.preparePass(ctx);
	transformBox(getTransformMatrix(), childMin, childMax, bboxMin, bboxMax);
    }

    public float[] getLocalBBoxMin() {
	return bboxMin;
    }

    public float[] getLocalBBoxMax() {
	return bboxMax;
    }

    /**
     * Draws the children with this transform added to the camera matrix, unless their box lies
     * outside the view.
     */
    void drawPass(ShoutRenderer ctx, boolean visible) {
	float[] parentCamera = ctx.getCameraMatrix();
	boolean parentRendered = ctx.rendered;
	boolean parentDirty = ctx.isTransformDirty();
	float[] camera = MatUtil.multiply(parentCamera, getTransformMatrix());
	// Culling runs only for a visible, non-empty child box; a cullBox result of 0 hides the
	// children, and rendered stays true only when the parent's was and the result is 2.
	if (visible && childMin[0] <= childMax[0]) {
	    float[] min = new float[3], max = new float[3];
	    transformBox(camera, childMin, childMax, min, max);
	    int cull = ctx.cullBox(min, max);
	    visible = cull != 0;
	    ctx.rendered = parentRendered && cull == 2;
	}
	float[] s = scale.getValue();
	// Any non-unit scale here or above marks the transform dirty for the children.
	ctx.setTransformDirty(parentDirty || s[0] != 1 || s[1] != 1 || s[2] != 1);
	ctx.setCameraMatrix(camera);
	super.drawPass(ctx, visible);
	// Restored so that the siblings draw with the parent's camera and flags.
	ctx.setCameraMatrix(parentCamera);
	ctx.rendered = parentRendered;
	ctx.setTransformDirty(parentDirty);
    }

    /**
     * The box around the eight corners of min..max taken through m; an empty box stays empty.
     */
    static void transformBox(float[] m, float[] min, float[] max, float[] outMin, float[] outMax) {
	if (min[0] > max[0]) {
	    System.arraycopy(min, 0, outMin, 0, 3);
	    System.arraycopy(max, 0, outMax, 0, 3);
	    return;
	}
	for (int row = 0; row < 3; row++) {
	    // Each output coordinate starts at the translation and adds, per input axis, the smaller
	    // or larger of the two products: for m[0] = -2, min 1 and max 3, the x range becomes -6 to
	    // -2.
	    float lo = m[9 + row], hi = m[9 + row];
	    for (int j = 0; j < 3; j++) {
		float a = m[row + 3 * j] * min[j], b = m[row + 3 * j] * max[j];
		lo += Math.min(a, b);
		hi += Math.max(a, b);
	    }
	    outMin[row] = lo;
	    outMax[row] = hi;
	}
    }

    public float[] getTransformMatrix() {
	if (matrixDirty) {
	    float[] q = new float[4];
	    MatUtil.axisToQuat(rotation.value, 0, q, 0);
	    float x = q[0], y = q[1], z = q[2], w = q[3];
	    // Quaternion to rotation matrix, written column by column.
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
