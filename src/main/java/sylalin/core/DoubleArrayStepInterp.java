/*
 * Steps through double keyframe blocks without blending: when the active key changes, that key's
 * block is copied into value and set. A fraction of 0 resets the tracking, and 1 or more selects
 * the last key.
 */
package sylalin.core;

public class DoubleArrayStepInterp extends KeyframeInterpolator
{
    public final DoubleArrayField keyValue = new DoubleArrayField(this, "keyValue", 0, null);
    public final DoubleArrayField value = new DoubleArrayField(this, "value", 0, null);
    
    private int lastKeyIndex = -1;
    
	public void update()
	{
		super.update();
		
    	if (key.value == null || keyValue.value == null || key.value.length == 0 || key.value.length > keyValue.value.length)
    		return;

    	int keyCount = key.value.length;
    	int valuesPerKeyframe = keyValue.value.length / keyCount;    	
        
        if (value.value == null || value.value.length != valuesPerKeyframe)
            value.value = new double[valuesPerKeyframe];

        int currentKeyIndex = getKeyIndexBeforeOrAt(fraction.value);
        
        if (fraction.value >= 1) 
			currentKeyIndex = key.getValue().length - 1;
        
        if (fraction.value == 0) lastKeyIndex = -1;
        
        if (lastKeyIndex != currentKeyIndex)
        {
    		// Any index at or beyond the last key copies the final block; -1, before the first
    		// key, copies nothing and sends no update.
    		if (currentKeyIndex >= key.getValue().length - 1)
    			System.arraycopy(keyValue.value, keyValue.value.length - valuesPerKeyframe, value.value, 0, valuesPerKeyframe);
    		else if (currentKeyIndex != -1)
    			System.arraycopy(keyValue.value, valuesPerKeyframe * currentKeyIndex, value.value, 0, valuesPerKeyframe);

    		lastKeyIndex = currentKeyIndex;
    		
    		if (currentKeyIndex != -1)
    			value.setValue(value.value);
        }
	}
}
