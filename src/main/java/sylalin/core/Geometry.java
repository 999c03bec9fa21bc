/*
 * An abstract scene node that tracks its coord and color node fields and, through them, the float
 * arrays held by Coordinate and Color nodes. Any change to either level only sets dirty flags.
 * updateGeometryData later publishes the coordinates into geometryData and reports what changed,
 * and computeBounds rebuilds an axis-aligned box from xyz triples. Observers are attached in the
 * constructor and detached in finalize.
 */
package sylalin.core;

public abstract class Geometry extends Node implements FieldObserver {

    /**
     * Vertex coordinates for this geometry.
     */
    public final NodeField coord = new NodeField(this, "coord", 8, null);

    /**
     * Vertex colors for this geometry.
     */
    public final NodeField color = new NodeField(this, "color", 7, null);

    /**
     * The arrays currently observed; they are rewired whenever coord or color points at a
     * different node.
     */
    protected FloatArrayField coordPoints = null;
    protected FloatArrayField colorValues = null;

    /**
     * Must be set before updateGeometryData runs, which writes into it unconditionally.
     */
    ValueArray geometryData = null;
    /**
     * Starts true so the first computeBounds call computes the box.
     */
    protected boolean boundsDirty = true;
    protected boolean coordsDirty,colorDirty;

    /**
     * Bits ORed into the value returned by updateGeometryData.
     */
    static final int FLAG_NONE = 0x00;
    static final int FLAG_COORDS = 0x01;


    /**
     * Inverted start values, so the first point replaces both min and max.
     */
    float[] boundsMin = new float[] {
        Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE
    };

    float[] boundsMax = new float[] {
        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
    };

    protected ShoutRenderer state;
    
    public Geometry() {
        coord.addFieldObserver(this, null);
        color.addFieldObserver(this, null);
    }

    // FieldObserver interface

    public void onFieldChange(Field field, Object context) {

        if (field == coord) {

            FloatArrayField newPoints = null;

            // A node that is not a Coordinate yields null, which detaches any previous array.
            if (coord.value != null && coord.value instanceof Coordinate) {
                newPoints = ((Coordinate)coord.value).point;
            }
            // Re-registering is skipped when the array is unchanged, so no observer is added
            // twice.
            if (newPoints != coordPoints) {
                if (coordPoints != null) {
                    coordPoints.removeFieldObserver(this);
                }
                coordPoints = newPoints;
                if (coordPoints != null) {
                    coordPoints.addFieldObserver(this,null);
                }
            }
            // Marked dirty even when the array is the same, because a new node means its contents
            // may differ.
            coordsDirty = true; 
            boundsDirty = true;
        }

        else if (field == coordPoints) {
            // Edits inside the observed point array reach here directly.
            coordsDirty = true;
            boundsDirty = true;
        }


        else if (field == color) {

            FloatArrayField newColors = null;

            if (color.value != null && color.value instanceof Color) {
                newColors = ((Color)color.value).color;
            }
            if (newColors != colorValues) {
                if (colorValues != null) {
                    colorValues.removeFieldObserver(this);
                }
                colorValues = newColors;
                if (colorValues != null) {
                    colorValues.addFieldObserver(this,null);
                }
            }
            // Colors do not affect bounds, so boundsDirty is left alone.
            colorDirty = true;
        }

        else if (field == colorValues) {
            colorDirty = true;
        }
    }

    /**
     * Re-dredges data for this geometry node.
     * Override to add subclass specific colors etc
     * @return flags indicating what data arrays were dirty
     */
    protected int updateGeometryData() {

        int dirtyFlags = 0;

        if (coordsDirty) {

            if (coordPoints == null
                    || coordPoints.value == null
                    || coordPoints.value.length == 0) {
                // coordsDirty stays true, so every later call reports FLAG_COORDS again until
                // points arrive.
                geometryData.count = 0;
                dirtyFlags |= FLAG_COORDS;

            } else {
                int nCoords = coordPoints.value.length;
                // Nine floats give a count of 3 vertices; values shares the field's array rather
                // than a copy.
                geometryData.count = nCoords / 3;
                geometryData.values = coordPoints.value; // coords

                coordsDirty = false;
                dirtyFlags |= FLAG_COORDS;
            }
        }


        return dirtyFlags;

    }

    /**
     * Recalculate bounds from the coordinate points.
     */
    protected void computeBounds(ShoutRenderer context) {

        if (boundsDirty) {
            // This local shadows the field but refers to the same object.
            NodeField coord = this.coord;

            // initialize bounds: max > min

            boundsMin[0] = boundsMin[1] = boundsMin[2] =  Float.MAX_VALUE;
            boundsMax[0] = boundsMax[1] = boundsMax[2] = -Float.MAX_VALUE;

            float[] coordBuf;
            if (coord != null && coord.value != null) {
                // Requires coord to hold a Coordinate with a non-null point field, otherwise the
                // cast or dereference throws.
                coordBuf = ((Coordinate)coord.value).point.value;
            } else {
                coordBuf = null;
            }

            float[] buf = coordBuf;
            if (buf != null && buf.length > 0) {
                // Each pass reads one xyz triple, because i is advanced twice inside the loop and
                // once by the loop header. For 6 floats the passes start at 0 and 3. The length
                // must be a multiple of 3, or the y or z read runs past the end.
                for (int i = 0, nPoints = buf.length; i < nPoints; i++) {

                    if (buf[i] < boundsMin[0]) {
                        boundsMin[0] = buf[i];
                    }
                    if (buf[i] > boundsMax[0]) {
                        boundsMax[0] = buf[i];
                    }

                    i++;
                    if (buf[i] < boundsMin[1]) {
                        boundsMin[1] = buf[i];
                    }
                    if (buf[i] > boundsMax[1]) {
                        boundsMax[1] = buf[i];
                    }

                    i++;
                    if (buf[i] < boundsMin[2]) {
                        boundsMin[2] = buf[i];
                    }
                    if (buf[i] > boundsMax[2]) {
                        boundsMax[2] = buf[i];
                    }
                }
            }

            // With no points, the bounds stay inverted, with min at MAX_VALUE and max at
            // -MAX_VALUE.
            boundsDirty = false;
        }
    }



    /**
     * Detaches from the inner arrays as well as the node fields, so none of them keeps a reference
     * to this node.
     */
    protected void finalize() throws Throwable {
        if (coordPoints != null) {
            coordPoints.removeFieldObserver(this);
        }
        if (colorValues != null) {
            colorValues.removeFieldObserver(this);
        }
        coord.removeFieldObserver(this);
        color.removeFieldObserver(this);
        super.finalize();
    }

    /**
     * Draws this geometry with the renderer's current Shape; each kind of geometry draws through
     * its device's renderer.
     */
    protected void update(ShoutRenderer context) {
    }

    protected boolean isPickable() {
        return true;
    }

    protected boolean isDirectRenderable() {
        return true;
    }

}
