/*
 * Turns coordIndex into line segments. Field changes raise dirty flags. updateGeometryData
 * rebuilds the pairs of segment indices and the polyline of each segment while indexDirty is set.
 * update hands the node to a device-specific renderer that is made by class name.
 */
package sylalin.core;

/**
 * Polylines through the points of its Coordinate: coordIndex lists them, each ended by -1, or by
 * -2 to close it back to its first point.
 */
public class IndexedLineSet extends Geometry {
    public final IntArrayField coordIndex = new IntArrayField(this, "coordIndex", 20, new int[0]);
    public final IntArrayField colorIndex = new IntArrayField(this, "colorIndex", 20, new int[0]);
    public final BooleanField colorPerVertex = new BooleanField(this, "colorPerVertex", 0, true);
    public final FloatField lineWidth = new FloatField(this, "lineWidth", 25, 0);

    /** Per-point colours are valid in geometryData.scratch. */
    boolean adjacencyDirty;
    /** Per-line colours are valid in geometryData.weights. */
    boolean normalsDirty;
    /** The number of polylines. */
    int lineCount;
    /** For each segment, the polyline it belongs to. */
    int[] lineOwner = new int[0];

    /**
     * True at construction and after each coordIndex change; cleared only once the segments are
     * rebuilt.
     */
    private boolean indexDirty = true;
    private RenderBase renderer;

    public IndexedLineSet() {
	geometryData = new IndexedFloatArray();
	coordIndex.addFieldObserver(this, null);
	colorIndex.addFieldObserver(this, null);
	colorPerVertex.addFieldObserver(this, null);
    }

    public void onFieldChange(Field field, Object userData) {
	super.onFieldChange(field, userData);
	if (field == coordIndex) {
	    indexDirty = true;
	    colorDirty = true;
	} else if (field == colorIndex || field == colorPerVertex) {
	    colorDirty = true;
	}
    }

    /**
     * Brings the coordinates up to date and splits coordIndex into segments, two indices each.
     */
    protected int updateGeometryData() {
	int flags = super.updateGeometryData();
	if (indexDirty) {
	    IndexedFloatArray lines = (IndexedFloatArray) geometryData;
	    int[] ci = coordIndex.getValue() == null ? new int[0] : coordIndex.getValue();
	    // Sized for at most one segment per entry; only the first 2 * segments values are filled.
	    int[] indices = new int[2 * ci.length];
	    int[] owner = new int[ci.length];
	    int segments = 0, polyline = 0, first = -1;
	    for (int i = 0; i < ci.length; i++) {
		// Any negative entry ends the current polyline, which is counted only if it had a point,
		// so repeated markers add no empty lines.
		if (ci[i] < 0) {
		    if (first >= 0)
			polyline++;
		    first = -1;
		    continue;
		}
		if (first < 0)
		    first = ci[i];
		// E.g. [0, 1, 2, -2] gives 0-1, 1-2 and, since -2 closes to the first point, 2-0: three
		// segments of polyline 0. With -1 instead, 2 has no successor and two segments result.
		int next = i + 1 < ci.length ? ci[i + 1] : -1;
		if (next == -2)
		    next = first;
		if (next < 0)
		    continue;
		indices[2 * segments] = ci[i];
		indices[2 * segments + 1] = next;
		owner[segments++] = polyline;
	    }
	    // A list that does not end with a marker leaves a polyline open, which is still counted.
	    lineCount = first >= 0 ? polyline + 1 : polyline;
	    lineOwner = owner;
	    lines.indices = indices;
	    lines.offset = segments;
	    lines.stride = 2 * segments;
	    indexDirty = false;
	    colorDirty = true;
	    flags |= FLAG_COORDS;
	}
	return flags;
    }

    /**
     * Draws through the device's line renderer, made by name on first use.
     */
    protected void update(ShoutRenderer ctx) {
	String name = ctx.getDevice().getName();
	// The class name comes from the device name: a device named X gives sylalin.core.XNR_ILS. When
	// none can be made, nothing is drawn and creation is tried again on the next call.
	if (renderer == null || renderer.getName() != name) {
	    renderer = RenderBase.create("sylalin.core." + name + "NR_ILS");
	    if (renderer == null)
		return;
	    renderer.setContext(ctx);
	}
	renderer.apply(this);
    }
}
