/*
 * Picks one node from keyValue for the current fraction, stepwise, and publishes it through value
 * only when the chosen key index changes. Because it observes key and keyValue, editing either
 * table resets lastKeyIndex, so the next update republishes even at an unchanged index.
 */
package sylalin.core;

/**
 * A step interpolator which interpolates nodes.
 */
public class NodeStepInterp extends KeyframeInterpolator implements FieldObserver {
	public final NodeArrayField keyValue = new NodeArrayField(this, "keyValue", 0, null);
	public final NodeField value = new NodeField(this, "value", 0, null);

	private int lastKeyIndex = -1;
	
	/**
	 * Constructs a NodeStepInterp object.
	 */
	public NodeStepInterp() {
		key.addFieldObserver(this, null);
		keyValue.addFieldObserver(this, null);
	}

	public void onFieldChange(Field source, Object changedObject) {
		if (source == key || source == keyValue) {
			lastKeyIndex = -1;
		}
		super.onFieldChange(source, changedObject);
	}
	
	public void update() {
		super.update ();
		
		if (key.value == null || keyValue.value == null || key.value.length == 0 ||
				key.value.length > keyValue.value.length) {
		    return;
		}

		int current = getKeyIndexBeforeOrAt(fraction.value);
		
		if (fraction.value >= 1) {
		    current = key.getValue().length-1;
		}

		// Forgetting the last index at fraction 0 makes the node at the start of a cycle be set
		// again.
		if (fraction.value == 0) {
		    lastKeyIndex = -1;
		}
		
		if (lastKeyIndex != current) {
			// A fraction of 1 or more pins to the last keyValue entry; an index of -1 sets nothing
			// but is still recorded.
			if (current >= key.getValue().length-1) {
			    value.setValue (keyValue.value[key.getValue().length-1]);
			} else if (current != -1) {
				value.setValue (keyValue.value[current]);
			}
		    
			lastKeyIndex = current;
		}
	}
	
	protected void finalize() throws Throwable {
		key.removeFieldObserver(this);
        keyValue.removeFieldObserver(this);
		super.finalize();
	}
}
