/*
 * Holds a geometry and its appearances and takes part in two passes. preparePass copies the
 * geometry's bounds into bboxMin and bboxMax, or an inverted empty box when there is no geometry.
 * drawPass refreshes appearanceNodes so that every entry is a MultiAppearance updated from its
 * material, makes this shape the context's clip shape, and then lets the geometry draw itself.
 */
package sylalin.core;

/**
 * A geometry drawn with its appearances.
 */
public class Shape extends Node {
    /** Appearance or MultiAppearance nodes; a MultiMesh uses one for each of its parts. */
    public final NodeArrayField appearance = new NodeArrayField(this, "appearance", 0, new Node[0]);
    public final NodeField geometry = new NodeField(this, "geometry", 0, null);

    /** Each appearance as a MultiAppearance, remade every frame from appearance. */
    Node[] appearanceNodes = new Node[0];

    /**
     * Min above max marks an empty box, which Transform.transformBox passes through unchanged.
     */
    final float[] bboxMin = new float[3];
    final float[] bboxMax = new float[3];

    void preparePass(ShoutRenderer ctx) {
	Geometry g = geometry.getValue() instanceof Geometry ? (Geometry) geometry.getValue() : null;
	if (g == null) {
	    bboxMin[0] = bboxMin[1] = bboxMin[2] = Float.MAX_VALUE;
	    bboxMax[0] = bboxMax[1] = bboxMax[2] = -Float.MAX_VALUE;
	    return;
	}
	g.computeBounds(ctx);
	System.arraycopy(g.boundsMin, 0, bboxMin, 0, 3);
	System.arraycopy(g.boundsMax, 0, bboxMax, 0, 3);
    }

    void drawPass(ShoutRenderer ctx) {
	if (!(geometry.getValue() instanceof Geometry))
	    return;
	Node[] apps = appearance.getValue() == null ? new Node[0] : appearance.getValue();
	// Resized only when the count changes, keeping the entries up to the shorter length.
	if (appearanceNodes.length != apps.length) {
	    Node[] nodes = new Node[apps.length];
	    System.arraycopy(appearanceNodes, 0, nodes, 0, Math.min(nodes.length, appearanceNodes.length));
	    appearanceNodes = nodes;
	}
	for (int i = 0; i < apps.length; i++) {
	    if (apps[i] instanceof MultiAppearance)
		appearanceNodes[i] = apps[i];
	    else if (apps[i] != null)
		AppearanceConverter.copyToMultiAppearance(appearance, i, appearanceNodes);
	    else
		appearanceNodes[i] = null;
	    if (appearanceNodes[i] instanceof MultiAppearance)
		((MultiAppearance) appearanceNodes[i]).updateFromMaterial(ctx);
	}
	// Must come before the geometry update: the node renderers read the appearances through
	// context.getClipShape().
	ctx.setClipShape(this);
	((Geometry) geometry.getValue()).update(ctx);
    }
}
