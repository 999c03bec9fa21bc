/*
 * Holds a geometry's colours as one flat float array, empty until set.
 */
package sylalin.core;

/**
 * The colours of a geometry, three floats (red, green, blue) each.
 */
public class Color extends Node {
    public final FloatArrayField color = new FloatArrayField(this, "color", 5, new float[0]);
}
