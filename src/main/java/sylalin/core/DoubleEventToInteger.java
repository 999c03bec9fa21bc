/*
 * Observes doubleField and, on each of its changes, calls setValue on intField with intField's own
 * current value; the observer is removed in finalize.
 */
package sylalin.core;

public class DoubleEventToInteger extends Node implements FieldObserver
{
	public final IntField intField = new IntField(this, "intField", 0, -1);
	public final DoubleField doubleField = new DoubleField(this, "doubleField", 0, 0);
	
	public DoubleEventToInteger()
	{
		doubleField.addFieldObserver(this, null);
	}
	
	public void onFieldChange(Field aField, Object oldValue) 
	{
        if (aField == doubleField)
        {
            intField.setValue(intField.getValue());
        } 
	}
	
    protected void finalize() throws Throwable 
    {
    	doubleField.removeFieldObserver(this);
        super.finalize();
    }
}
