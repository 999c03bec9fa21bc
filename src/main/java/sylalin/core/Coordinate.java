/*
 * Holds a geometry's points as one flat float array, empty until set.
 */
package sylalin.core;

/**
 * The points of a geometry, three floats each.
 */
public class Coordinate extends Node {
    public final FloatArrayField point = new FloatArrayField(this, "point", 13, new float[0]);
}
