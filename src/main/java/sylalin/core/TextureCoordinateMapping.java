/*
 * computeMapping fans the indexed points out into six floats per triangle and keeps them.
 * applyMapping then copies all of them, or those of the listed faces, into the geometry's tangents
 * array.
 */
package sylalin.core;

/**
 * A MultiMesh's texture coordinates given as points, as an IndexedFaceSet gives them: texCoord
 * holds the points and texCoordIndex numbers them per corner, or, when empty, the mesh's
 * coordIndex does.
 */
public class TextureCoordinateMapping extends TextureMapping {
    public final NodeField texCoord = new NodeField(this, "texCoord", 38, null);
    public final IntArrayField texCoordIndex = new IntArrayField(this, "texCoordIndex", 20, new int[0]);

    /** Six floats a triangle, or null when there are no points. */
    private float[] uv;

    /**
     * Empty: the mapping keeps no per-frame state.
     */
    public void setContext(ShoutRenderer ctx) {
    }

    public void computeMapping(int faceCount, IntArrayField coordIndex, BooleanField ccw) {
	int[] texInd = texCoordIndex.value != null && texCoordIndex.value.length > 0 ? texCoordIndex.value : coordIndex.value;
	float[] texPnt = texCoord.value instanceof TextureCoordinate ? ((TextureCoordinate) texCoord.value).point.value : null;
	// With no points or no indices, uv becomes null and both applyMapping calls write nothing.
	if (texInd == null || texPnt == null) {
	    uv = null;
	    return;
	}
	int size = 6 * faceCount;
	// Grown only: 100 triangles need 600 floats, and a larger old array is kept.
	if (uv == null || uv.length < size)
	    uv = new float[size];
	IndexedFaceSet.fanTexCoords(texInd, texPnt, ccw.value, uv, size);
    }

    public void applyMapping(TriangleArray geometry, int faceCount) {
	if (uv != null)
	    System.arraycopy(uv, 0, geometry.tangents, 0, 6 * faceCount);
    }

    public void applyMapping(TriangleArray geometry, int[] faces, int count) {
	if (uv != null)
	    for (int i = 0; i < count; i++)
		System.arraycopy(uv, 6 * faces[i], geometry.tangents, 6 * faces[i], 6);
    }
}
