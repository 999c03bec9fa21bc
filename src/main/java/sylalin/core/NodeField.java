package sylalin.core;

public class NodeField extends Field {
    Node value;

    /**
     * Defaults to true, so DEF searches descend into the node unless turned off.
     */
    protected boolean recursivelySearchable = true;

    /**
     * Sets the node associated with this field.
     * @param value the node associated with this field.
     */
    public void setValue(Node value) {
	this.value = value;
	// Observers are notified on every call, even when the same node is set again.
	fieldNotify();
    }

    /**
     * Returns the node associated with this field.
     * @return the node associated with this field.
     */
    public Node getValue() {
	return value;
    }

    /**
     * Construct a field that is associated with the given node.
     * @param node the node that owns this field.
     * @param name the field name.
     * @param id the MFID of the field.
     * @param value the default node for this field.
     */
    public NodeField(Node node, String name, int id, Node value) {
	super(node, name, id);
	// The default is assigned directly, so no observers are notified at construction.
	this.value = value;
    }

    /**
     * Copies the value of the field to the given field.
     * @param field the field to copy the value of this field to.
     */
    protected void copyValueTo(Field field) {
	// Copying into a field of any other type does nothing.
	if (!(field instanceof NodeField)) {
	    return;
	}

	NodeField stringField = (NodeField) field;
	// The target then refers to this same Node object and notifies its own observers.
	stringField.setValue(value);
    }


    /**
     * Indicates whether or not this node field should be searched
     * recursively for DEFs.
     * @param recursivelySearchable if true, the get/replace-
     *            DEFs functions will search this field recursively.
     */
    public void setRecursivelySearchable(boolean recursivelySearchable) {
	this.recursivelySearchable = recursivelySearchable;
    }

    /**
     * Returns whether or not this node field should be searched
     * recursively for DEFs.
     * @return if true, the get/replace-DEFs functions will search this field
     *         recursively.
     */
    public boolean isRecursivelySearchable() {
	return recursivelySearchable;
    }
}
