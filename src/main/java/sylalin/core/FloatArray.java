/*
 * Depth array whose entry i is the z component of the i-th four-float vertex; for example, entry 3
 * reads vertices[14].
 */
package sylalin.core;

public class FloatArray extends ValueArray {
	/** Scale. */
	public float scale;
	
	public FloatArray() {
		super();
		
		this.scale = 1.0f;
	}
	
	public final float getValue(int i) {
		return vertices[(i << 2) + 2];
	}
	
	public final int size() {
		return count;
	}
	
	public final ValueArray copy() {
		FloatArray array = new FloatArray();
		array.values = values;
		array.count = count;
		array.scale = scale;
		array.scratch = scratch;
		return array;
	}
}
