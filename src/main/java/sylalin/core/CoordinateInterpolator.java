/*
 * Blends linearly between flat float keyframe blocks: keyValue holds one equal-size block per key,
 * and update writes the blend for the current fraction into value, holding the last block at or
 * past the final key.
 */
package sylalin.core;

public class CoordinateInterpolator extends KeyframeInterpolator
{
    public final FloatArrayField keyValue = new FloatArrayField(this, "keyValue", 13, new float[0]);
    public final FloatArrayField value = new FloatArrayField(this, "value", 13, new float[0]);
    
	public void update()
	{
		super.update();
		
    	if (key.value == null || keyValue.value == null || key.value.length == 0 || key.value.length > keyValue.value.length)
    		return;

    	int keyCount = key.value.length;
    	// Example: 3 keys and 18 values give 6 values per key, so key index 1 blends entries 6..11
    	// toward 12..17.
    	int valuesPerKeyframe = keyValue.value.length / keyCount;    	
        
        if (value.value == null || value.value.length != valuesPerKeyframe)
            value.value = new float[valuesPerKeyframe];

        int currentKeyIndex = getKeyIndexBeforeOrAt(fraction.value);
        
        // A fraction before the first key is treated as key 0 and blends toward key 1.
        if (currentKeyIndex == -1)
        {
            currentKeyIndex = 0;
        }
        
		float[] kv = keyValue.value;
		float[] v = value.value;

		if (currentKeyIndex < key.value.length - 1)
    	{
    		int idx0 = currentKeyIndex * valuesPerKeyframe;
    		int idx1 = idx0 + valuesPerKeyframe;
    		
    		float fract = getRampedKey(fraction.value, currentKeyIndex, currentKeyIndex + 1);
    		
    		for(int i = 0; i < valuesPerKeyframe; i++)
    		{
    			float val0 = kv[idx0++];
    			float val1 = kv[idx1++];
    			
    			v[i] = val0 + (val1 - val0) * fract;
    		}
    	}
    	else System.arraycopy(kv, kv.length - valuesPerKeyframe, v, 0, valuesPerKeyframe);
		
		value.setValue(v);
	}
}
