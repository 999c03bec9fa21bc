/*
 * Base for arrays of depth values, which subclasses expose through getValue and size.
 * syncSelection grows the static sharedSelection, common to all instances, to at least count
 * entries. It then copies the first count shared flags into selected when selected is long enough,
 * and otherwise allocates a new selected array.
 */
package sylalin.core;

public abstract class ValueArray {

	public float[] values;
	public int count;
	public float[] scratch;
	public float[] vertices;
	public boolean[] selected;
	
	public ValueArray() {
		super();
        
		this.values = new float[0];
		this.count = 0;
		this.scratch = null;
		this.vertices = null;
		this.selected = null;
	}
	
	public abstract float getValue(int i);
	
	public abstract int size();
	
	public abstract ValueArray copy();
	
	public static boolean[] sharedSelection = null;
	
	public void syncSelection() {
		if (ValueArray.sharedSelection == null || ValueArray.sharedSelection.length < count) {
			ValueArray.sharedSelection = new boolean[count];
		}
		if (selected == null || selected.length < count) {
			selected = new boolean[count];
		} else {
			System.arraycopy(ValueArray.sharedSelection, 0, selected, 0, count);
		}
	}
}
