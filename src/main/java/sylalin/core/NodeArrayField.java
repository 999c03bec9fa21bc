/*
 * Holds an array of nodes for a field such as Group.children. setValue keeps the array by
 * reference and notifies the observers. A flag, on by default, tells node searches whether to
 * descend into the nodes held here.
 */
package sylalin.core;

public class NodeArrayField extends Field {
    /**
     * May be null; getLength then reports 0.
     */
    Node[] value;

    /**
     * Defaults to true, so searches descend into the nodes unless turned off.
     */
    protected boolean recursivelySearchable = true;

    /**
     * Construct a field that is associated with the given node.
     * @param node the node that owns this field.
     * @param name the field name.
     * @param id the MFID of the field.
     * @param value the default value, assigned without notifying.
     */
    public NodeArrayField(Node node, String name, int id, Node[] value) {
	super(node, name, id);
	this.value = value;
    }

    public Node[] getValue() {
	return value;
    }

    /**
     * Sets the value (an array is kept, not copied) and notifies the observers, even when it is unchanged.
     */
    public void setValue(Node[] value) {
	this.value = value;
	fieldNotify();
    }

    protected void copyValueTo(Field field) {
	// Copies the reference, so both fields then hold the same Node array and the same nodes.
	if (field instanceof NodeArrayField)
	    ((NodeArrayField) field).setValue(value);
    }

    /**
     * The number of elements, 0 when there is no array.
     */
    public int getLength() {
	return value == null ? 0 : value.length;
    }

    /**
     * Whether searches for nodes descend into the nodes of this field.
     */
    public void setRecursivelySearchable(boolean recursivelySearchable) {
	this.recursivelySearchable = recursivelySearchable;
    }

    public boolean isRecursivelySearchable() {
	return recursivelySearchable;
    }
}
