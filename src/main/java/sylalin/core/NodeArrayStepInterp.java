/*
 * Steps through node-array keyframes with no blending: keyValue holds one block of nodes per key,
 * and update copies into value the block for the key index at or before the current fraction. It
 * notifies only when that index differs from the one last applied.
 */
package sylalin.core;

public class NodeArrayStepInterp extends KeyframeInterpolator {
    public final NodeArrayField keyValue = new NodeArrayField(this, "keyValue", 0, null);
    public final NodeArrayField value = new NodeArrayField(this, "value", 0, null);

    private int lastKeyIndex = -1;

    public void update() {
	super.update();
	
	if (key.value == null || keyValue.value == null || key.value.length == 0 ||
		key.value.length > keyValue.value.length) {
	    return;
	}

	// Block size per key; for example, 3 keys with 9 keyValue nodes give step 3, so key 1 copies
	// keyValue[3..5].
	int step = keyValue.value.length/key.value.length;
	if (value.value == null || value.value.length != step) {
            value.value = new Node[step];
	}
	
	int current = getKeyIndexBeforeOrAt(fraction.value);
	
	if (fraction.value >= 1) {
	    current = key.getValue().length-1;
	}

	if (fraction.value == 0) {
	    lastKeyIndex = -1;
	}
	
	if (lastKeyIndex != current) {
	    if (current >= key.getValue().length-1) {
		System.arraycopy (keyValue.value,(key.getValue().length-1)*step,value.value,0,step);
	    } else if (current != -1) {
		System.arraycopy (keyValue.value,current*step,value.value,0,step);  
	    }

	    lastKeyIndex = current;

	    if (current != -1) {
	        value.setValue (value.value);    
	    }
	}
    }
}
