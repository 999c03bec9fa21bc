/*
 * Depth array over line segments: each entry takes two vertex indices from indices and returns the
 * larger z of the two four-float vertices they point at.
 */
package sylalin.core;

public class IndexedFloatArray extends ValueArray{
	/** Scale. */
	public float scale;
	
	public int offset;
	
	public int stride;
	
	/** Array of references to vertex values. */
	public int[] indices;
	
	public float[] weights;
	
	public IndexedFloatArray() {
		super();
		
		this.scale = 1.0f;
		this.offset = 0;
		this.stride = 0;
		this.indices = new int[0];
		this.weights = null;
	}
	
	/**
	 * @return The larger depth value of the segment's two vertices.
	 */
	public final float getValue(int i) {
		// Segment i uses indices[2i] and indices[2i+1]; for example, i=3 with indices 5 and 9
		// compares vertices[22] and vertices[38].
		final int first	= i << 1;
		final float z0	= vertices[(indices[first    ] << 2)+2];
		final float z1	= vertices[(indices[first + 1] << 2)+2];
		if (z0 >= z1) return z0;
		else return z1;
	}
	
	public final int size() {
		return count;
	}
	
	public final ValueArray copy() {
		IndexedFloatArray array = new IndexedFloatArray();
		array.values = values;
		array.count = count;
		array.scale = scale;
		array.offset = offset;
		array.stride = stride;
		array.indices = indices;
		array.weights = weights;
		array.scratch = scratch;
		return array;
	}
}
