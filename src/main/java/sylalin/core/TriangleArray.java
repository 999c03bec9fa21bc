/*
 * Triangle list over four-float vertices, with three entries of indices per triangle; getValue
 * returns the largest z of a triangle's three vertices, and size reports triangleCount. The MODE_*
 * constants are bits for edgeMasks, with MODE_MASK the union of the other three. copy builds a new
 * array that shares values, selected, indices, weights, uvs, normals, scratch and tangents by
 * reference, while its remaining fields keep constructor defaults.
 */
package sylalin.core;

public class TriangleArray extends ValueArray{
	/** Number of triangles. */
	public int triangleCount;	
	
	public int stride;
	
	/** Array of references to vertex values. */
	public int[] indices;
	
	public float[] weights;
	
	public float[] uvs;
	
	public float[] normals;
	
	public float[] tangents;
	
	public final static int MODE_NONE   = 0x0;
    public final static int MODE_FIRST  = 0x1;
    public final static int MODE_SECOND = 0x2;
    public final static int MODE_ALL    = 0x4;
    public final static int MODE_MASK   = 0x7;	
	
	/** Per-triangle edge flags (MODE_* bits). */
    public int[] edgeMasks;
	
    public float[] texCoordsA;
	public float[] texCoordsB;
	public float[] tangentsA;
	public float[] tangentsB;
	public boolean[] visible;
	public float[] lengths;
	public int[] mapping;
	
	public TriangleArray() {
		super();
		
		this.triangleCount = 0;
		this.stride = 0;
		this.indices = new int[0];
		this.weights = new float[0];
		this.uvs = null;
		this.normals = null;
		this.tangents = null;
		this.edgeMasks = null;
		this.texCoordsA = null;
		this.texCoordsB = null;
		this.tangentsA = null;
		this.tangentsB = null;
		this.visible = null;
		this.lengths = null;
		this.mapping = null;
	}
	
	public final float getValue(int i) {
		// Triangle i starts at indices[3i]; for example, i=2 reads indices 6, 7 and 8, and an
		// index of 5 maps to vertices[22].
		i *= 3;
		final float z0	= vertices[(indices[i    ] << 2)+2];
		final float z1	= vertices[(indices[i + 1] << 2)+2];
		final float z2	= vertices[(indices[i + 2] << 2)+2];
		// Ties favor the earlier vertex.
		if (z0 >= z1) {
			if (z0 >= z2) return z0;
			else return z2;
		} else if (z1 >= z2) { 
			return z1;
		} else {
			return z2;
		}
	}
	
	public final int size() {
		// Counts triangles, not vertices (count).
		return triangleCount;
	}
	
	public final ValueArray copy() {
		TriangleArray array = new TriangleArray();
		array.values = values;
		array.count = count;
		array.selected = selected;
		array.triangleCount = triangleCount;
		array.stride = stride;
		array.indices = indices;
		array.weights = weights;
		array.uvs = uvs;
		array.normals = normals;
		array.scratch = scratch;
		array.tangents = tangents;
		return array;
	}
}
