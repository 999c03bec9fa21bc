package sylalin.core;

/**
 * Makes the texture coordinates of a MultiMesh's triangles, six floats (u0, v0, u1, v1, u2, v2)
 * a triangle, into TriangleArray.tangents.
 */
public abstract class TextureMapping extends Node {

    /**
     * Called once a frame before the mapping is used.
     */
    public abstract void setContext(ShoutRenderer ctx);

    /**
     * Works out the coordinates of faceCount triangles, numbered as the mesh numbers them.
     */
    public abstract void computeMapping(int faceCount, IntArrayField coordIndex, BooleanField ccw);

    /**
     * Writes the coordinates of triangles 0 to faceCount - 1.
     */
    public abstract void applyMapping(TriangleArray geometry, int faceCount);

    /**
     * Writes the coordinates of the listed triangles.
     */
    public abstract void applyMapping(TriangleArray geometry, int[] faces, int count);
}
