/*
 * Blends the point arrays of Coordinate or TextureCoordinate nodes held in keyValue, one node per
 * key, and writes the result to value. It returns without updating when a needed node is null or
 * of another type, or when the two point arrays differ in length; a null point array on the
 * current node sets value to null.
 */
package sylalin.core;

public class CoordinateNodeInterp extends KeyframeInterpolator
{
    public final NodeArrayField keyValue = new NodeArrayField(this, "keyValue", 9, new Node[0]);
    public final FloatArrayField value = new FloatArrayField(this, "value", 13, new float[3]);

	public void update()
	{
		super.update();
				
		if (key.value == null || keyValue.value == null || key.value.length == 0 || key.value.length > keyValue.value.length)
			return;
        
		int currentKeyIndex = getKeyIndexBeforeOrAt(fraction.value);
		FloatArrayField node0Pts = null, node1Pts = null;
		float[] pts0 = null, pts1 = null;
        
        if (currentKeyIndex == -1)
            currentKeyIndex = 0;

		if (keyValue.getValue()[currentKeyIndex] == null)
			return;
		
		Node n0 = keyValue.getValue()[currentKeyIndex];
		
		if (n0 instanceof Coordinate)
			node0Pts = (FloatArrayField)n0.getField("point");
		else if (n0 instanceof TextureCoordinate)
			node0Pts = (FloatArrayField)n0.getField("point");
		else return;
			
		pts0 = node0Pts.getValue();
		if (pts0 == null)
		{
			value.setValue(null);
			return;
		}
		
		// The next node is read only when a following key exists; at the last key the current
		// node's points are copied unchanged.
		if (currentKeyIndex < key.getValue().length - 1)
		{
			if (keyValue.getValue()[currentKeyIndex + 1] == null)
				return;

			Node n1 = keyValue.getValue()[currentKeyIndex + 1];
			if (n1 instanceof Coordinate)
				node1Pts = (FloatArrayField)n1.getField("point");
			else if (n1 instanceof TextureCoordinate)
				node1Pts = (FloatArrayField)n1.getField("point");
			else return;
			
			pts1 = node1Pts.getValue();
			if (pts1 == null || pts0.length != pts1.length)
				return;
		}
		
        // The output array is reused while its length matches, so value keeps the same array from
        // one update to the next.
        if (value.value == null || value.value.length != pts0.length)
            value.value = new float[pts0.length];
        
		if (currentKeyIndex < key.getValue().length - 1)
    	{
    		float fract = getRampedKey(fraction.value, currentKeyIndex, currentKeyIndex + 1);
    		
    		for(int i = pts0.length; --i >= 0;)
    		{
    			float val0 = pts0[i];
    			float val1 = pts1[i];
    			
    			value.value[i] = val0 + (val1 - val0) * fract;
    		}
    	}
    	else System.arraycopy(pts0, 0, value.value, 0, pts0.length);
		
		value.setValue(value.value);
	}
}
