/*
 * Sets value to the clock's absolute time whenever the active key index changes, so it fires once
 * for each key crossed.
 */
package sylalin.core;

public class CurrentTimeStepInterp extends KeyframeInterpolator
{
    public final DoubleField value = new DoubleField(this, "value", 0, 0);
    
    private int lastKeyIndex = -1;
    
	public void update()
	{
		super.update();
		
		if (key.value == null || key.value.length == 0) return;
		
		int currentKeyIndex = getKeyIndexBeforeOrAt(fraction.value);
		
		if (fraction.value >= 1) 
			currentKeyIndex = key.getValue().length - 1;
		
		// A fraction of zero restarts the cycle, letting the first key fire again.
		if (fraction.value == 0) lastKeyIndex = -1;
		
		if (lastKeyIndex != currentKeyIndex)
		{
			if (currentKeyIndex != -1)
				value.setValue(getViewer().getClock().getAbsoluteTime());
			
			lastKeyIndex = currentKeyIndex;
		}
	}
}
