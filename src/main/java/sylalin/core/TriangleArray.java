package sylalin.core;

public class TriangleArray extends ValueArray{
	/** Number of triangles. */
	public int count2;	
	
	public int stride;
	
	/** Array of references to vertex values. */
	public int[] indices;
	
	public float[] weights;
	
	public float[] uvs;
	
	public float[] normals;
	
	public float[] tangents;
	
	/**
	 * Edge bits combine, and MODE_MASK sets all three.
	 */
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
		
		this.count2 = 0;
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
		// Triangle i uses indices[3i..3i+2] and returns the largest z, four floats per vertex.
		i *= 3;
		final float dot1	= vertices[(indices[i    ] << 2)+2];
		final float dot2	= vertices[(indices[i + 1] << 2)+2];
		final float dot3	= vertices[(indices[i + 2] << 2)+2];
		if (dot1 >= dot2) {
			if (dot1 >= dot3) return dot1;
			else return dot3;
		} else if (dot2 >= dot3) { 
			return dot2;
		} else {
			return dot3;
		}
	}
	
	public final int size() {
		// Counts triangles (count2), not count.
		return count2;
	}
	
	public final ValueArray copy() {
		// Shares arrays with the original. edgeMasks, vertices, texCoords, tangentsA/B, visible,
		// lengths and mapping are not carried over.
		TriangleArray array = new TriangleArray();
		array.values = values;
		array.count = count;
		array.selected = selected;
		array.count2 = count2;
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
