/*
 * Holds one float for a node's field; setValue stores it and calls fieldNotify, while the
 * constructor stores the default without notifying.
 */
package sylalin.core;

public class FloatField extends Field {
    float value;

    /**
     * Construct a field that is associated with the given node.
     * @param node the node that owns this field.
     * @param name the field name.
     * @param id the MFID of the field.
     * @param value the default value, assigned without notifying.
     */
    public FloatField(Node node, String name, int id, float value) {
	super(node, name, id);
	this.value = value;
    }

    public float getValue() {
	return value;
    }

    /**
     * Sets the value and notifies the observers, even when it is unchanged.
     */
    public void setValue(float value) {
	this.value = value;
	fieldNotify();
    }

    /**
     * A target of another type is left unchanged; a matching one is set through setValue, so its
     * observers are told.
     */
    protected void copyValueTo(Field field) {
	if (field instanceof FloatField)
	    ((FloatField) field).setValue(value);
    }
}
