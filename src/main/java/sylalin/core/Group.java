package sylalin.core;

/**
 * A node that holds child nodes. Its own transform is the identity.
 */
public class Group extends Node implements FieldObserver {
    static final float[] IDENTITY = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };

    public final NodeArrayField children = new NodeArrayField(this, "children", 0, new Node[0]);

    public Group() {
	children.addFieldObserver(this, null);
    }

    /**
     * Appends the given nodes to the children.
     */
    public void addChildren(Node[] nodes) {
	Node[] old = children.getValue() == null ? new Node[0] : children.getValue();
	Node[] all = new Node[old.length + nodes.length];
	System.arraycopy(old, 0, all, 0, old.length);
	System.arraycopy(nodes, 0, all, old.length, nodes.length);
	children.setValue(all);
    }

    /**
     * Removes every child that is one of the given nodes.
     */
    public void removeChildren(Node[] nodes) {
	Node[] old = children.getValue();
	if (old == null)
	    return;
	Node[] kept = new Node[old.length];
	int count = 0;
	outer: for (int i = 0; i < old.length; i++) {
	    for (int j = 0; j < nodes.length; j++)
		if (old[i] == nodes[j])
		    continue outer;
	    kept[count++] = old[i];
	}
	Node[] result = new Node[count];
	System.arraycopy(kept, 0, result, 0, count);
	children.setValue(result);
    }

    /**
     * The 3x4 matrix that takes this node's children into its parent's frame.
     */
    public float[] getTransformMatrix() {
	return IDENTITY;
    }

    public void onFieldChange(Field field, Object userData) {
    }
}
