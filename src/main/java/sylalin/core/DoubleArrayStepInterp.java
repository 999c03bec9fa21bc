package sylalin.core;

/**
 * Steps to whole keyframe blocks without interpolating, and emits only when the key index changes.
 */
public class DoubleArrayStepInterp extends KeyframeInterpolator
{
    public final DoubleArrayField keyValue = new DoubleArrayField(this, "keyValue", 0, null);
    public final DoubleArrayField value = new DoubleArrayField(this, "value", 0, null);
    
    private int lastKeyIndex3 = -1;
    
	public void update()
	{
		super.update();
		
    	if (key.floatValues == null || keyValue.doubleValues == null || key.floatValues.length == 0 || key.floatValues.length > keyValue.doubleValues.length)
    		return;

    	int keyCount = key.floatValues.length;
    	int valuesPerKeyframe = keyValue.doubleValues.length / keyCount;    	
        
        if (value.doubleValues == null || value.doubleValues.length != valuesPerKeyframe)
            value.doubleValues = new double[valuesPerKeyframe];

        int currentKeyIndex = getKeyIndexBeforeOrAt(fraction.floatValue);
        
        // At fraction 1 or above, the last keyframe is forced.
        if (fraction.floatValue >= 1) 
			currentKeyIndex = key.getValue().length - 1;
        
        // Reset so that a restarted cycle emits its first key again.
        if (fraction.floatValue == 0) lastKeyIndex3 = -1;
        
        if (lastKeyIndex3 != currentKeyIndex)
        {
    		if (currentKeyIndex >= key.getValue().length - 1)
    			System.arraycopy(keyValue.doubleValues, keyValue.doubleValues.length - valuesPerKeyframe, value.doubleValues, 0, valuesPerKeyframe);
    		else if (currentKeyIndex != -1)
    			System.arraycopy(keyValue.doubleValues, valuesPerKeyframe * currentKeyIndex, value.doubleValues, 0, valuesPerKeyframe);

    		lastKeyIndex3 = currentKeyIndex;
    		
    		// Before the first key, the index is recorded but nothing is emitted.
    		if (currentKeyIndex != -1)
    			value.setValue(value.doubleValues);
        }
	}
}
