/*
 * Draws a PointSet as single points. It refreshes the node's geometry, takes the material from a
 * lone Appearance, transforms every point by the camera matrix, and keeps the indices whose depth
 * lies between the far and near planes. It projects those points and hands them to the colour
 * processor. Per-point colours are copied into the point data only when the node has colours
 * matching its points. setContext must run before apply, since apply uses the device it stores;
 * the effect is registered on the first apply.
 */
package sylalin.core;

import sylalin.core.awt.ProcessorRegistry;
import sylalin.core.awt.S3DRenderDevice;

/**
 * Draws a PointSet on the software device: the points in front of the camera, in their colours
 * when the Color node has one for every point, else in the material's emissive colour.
 */
class S3DNR_PointSet extends RenderBase {
    private S3DRenderDevice renderDevice;
    private int effectId = -1;
    private int colorKey;
    /**
     * Indices of the points that pass the depth test; grown to the point count, never shrunk, and
     * only the first n entries are valid in a frame.
     */
    private int[] inFront = new int[0];

    public final String getName() {
	return "S3D";
    }

    public void setContext(ShoutRenderer ctx) {
	super.setContext(ctx);
	renderDevice = (S3DRenderDevice) ctx.getDevice();
    }

    public void apply(Node node) {
	PointSet pointSet = (PointSet) node;
	if (effectId == -1) {
	    ProcessorRegistry registry = new ProcessorRegistry();
	    registry.setDevice(scene);
	    colorKey = registry.addProcessor("sylalin.core.awt.s3d.S3DPointSet_Color");
	    effectId = renderDevice.addEffect(registry);
	}
	pointSet.updateGeometryData();
	FloatArray points = (FloatArray) pointSet.geometryData;
	int count = points.count;
	if (count == 0)
	    return;
	// Without matching colours the scratch copy is dropped; with them it is refreshed only after a
	// colour or point change, and pointsDirty stays set if copyPoints fails.
	if (pointSet.colorValues == null || !pointSet.pointsCompatible) {
	    points.scratch = null;
	} else if (pointSet.colorDirty || pointSet.pointsDirty) {
	    pointSet.pointsDirty = !pointSet.copyPoints();
	    pointSet.colorDirty = false;
	}
	Node[] apps = context.getClipShape().appearance.value;
	// A material is taken only when the shape has exactly one appearance and it is a plain
	// Appearance; a MultiAppearance or several appearances give none.
	Appearance appearance = apps != null && apps.length == 1 && apps[0] instanceof Appearance ? (Appearance) apps[0] : null;
	scene.setMaterial(appearance == null ? null : (Material) appearance.material.value, false, false);
	// A pointSize of 0 or below draws points at scale 1.
	points.scale = pointSet.pointSize.value > 0 ? pointSet.pointSize.value : 1;

	// Four floats per transformed point, with depth at offset 2: 10 points need 40 floats, and the
	// array is reallocated only when too small.
	if (points.vertices == null || points.vertices.length < count << 2)
	    points.vertices = new float[count << 2];
	renderDevice.transformPoints(context.getCameraMatrix(), points.values, points.vertices, count);
	if (inFront.length < count)
	    inFront = new int[count];
	int n = 0;
	float near = renderDevice.getNearPlane(), far = renderDevice.getFarPlane();
	for (int i = 0; i < count; i++) {
	    float z = points.vertices[(i << 2) + 2];
	    // A point is kept only when near > z >= far; points outside are neither projected nor
	    // drawn.
	    if (z < near && z >= far)
		inFront[n++] = i;
	}
	points.syncSelection();
	renderDevice.projectVertexList(points, inFront, n);
	renderDevice.drawIndexed(effectId, colorKey, points, inFront, n, 0, null);
    }
}
