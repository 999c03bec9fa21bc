/*
 * Holds u, v pairs that meshes index per corner.
 */
package sylalin.core;

/**
 * The texture coordinates of a geometry, two floats each.
 */
public class TextureCoordinate extends Node {
    public final FloatArrayField point = new FloatArrayField(this, "point", 11, new float[0]);
}
