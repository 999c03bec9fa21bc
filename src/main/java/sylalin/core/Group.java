/*
 * Holds child nodes and walks them in three passes: preparePass runs deformers, updates shapes and
 * builds the children's box; collectPass lets directional lights register; drawPass draws shapes
 * and queues post effects. Each pass pushes this node on the renderer before its children and pops
 * it after. Adding or removing children builds a new array, so observers are told each time.
 */
package sylalin.core;

/**
 * A node that holds child nodes. Its own transform is the identity.
 */
public class Group extends Node implements FieldObserver {
    /**
     * The nine entries of a 3x3 identity followed by three zero translations; every Group returns
     * this one array, so writing into it would change them all.
     */
    static final float[] IDENTITY = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };

    public final NodeArrayField children = new NodeArrayField(this, "children", 0, new Node[0]);

    public Group() {
	children.addFieldObserver(this, null);
    }

    /**
     * Appends the given nodes to the children.
     */
    public void addChildren(Node[] nodes) {
	// A null children array counts as empty. Duplicates are kept, so a node added twice appears
	// twice.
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
	// Drops every occurrence of each listed node, compared by identity; e.g. children [a, b, a]
	// with nodes [a] leave [b].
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

    /** The box around the children, in this group's own frame; empty when min > max. */
    final float[] childMin = new float[3];
    final float[] childMax = new float[3];

    /**
     * Runs the deformers below this group, brings the geometry up to date and gathers its box.
     */
    void preparePass(ShoutRenderer ctx) {
	ctx.pushNode(this);
	// Starts inverted so the first union sets the box; with no Group or Shape child, min stays
	// above max, which marks the box as empty.
	childMin[0] = childMin[1] = childMin[2] = Float.MAX_VALUE;
	childMax[0] = childMax[1] = childMax[2] = -Float.MAX_VALUE;
	Node[] nodes = children.getValue();
	for (int i = 0; nodes != null && i < nodes.length; i++) {
	    if (nodes[i] instanceof Group) {
		Group group = (Group) nodes[i];
		// The child is prepared first so the box it reports is current when it is merged.
		group.preparePass(ctx);
		union(group.getLocalBBoxMin(), group.getLocalBBoxMax());
	    } else if (nodes[i] instanceof Shape) {
		((Shape) nodes[i]).preparePass(ctx);
		union(((Shape) nodes[i]).bboxMin, ((Shape) nodes[i]).bboxMax);
	    } else if (nodes[i] instanceof PhysiqueSkeletalDeformer) {
		((PhysiqueSkeletalDeformer) nodes[i]).update(ctx);
	    }
	}
	ctx.popNode();
    }

    /**
     * Grows the box per axis; e.g. [0,0,0]-[1,1,1] merged with [-1,2,0]-[0,3,0] gives
     * [-1,0,0]-[1,3,1].
     */
    private void union(float[] min, float[] max) {
	for (int i = 0; i < 3; i++) {
	    childMin[i] = Math.min(childMin[i], min[i]);
	    childMax[i] = Math.max(childMax[i], max[i]);
	}
    }

    /**
     * The box of this node in its parent's frame, as the last preparePass found it.
     */
    public float[] getLocalBBoxMin() {
	// Returns the live array, which the next preparePass overwrites.
	return childMin;
    }

    public float[] getLocalBBoxMax() {
	return childMax;
    }

    /**
     * Lets the lights below this group enter the frame.
     */
    void collectPass(ShoutRenderer ctx) {
	ctx.pushNode(this);
	Node[] nodes = children.getValue();
	for (int i = 0; nodes != null && i < nodes.length; i++) {
	    // Only direct DirectionalLight children and nested groups are visited; shapes and other
	    // nodes are skipped in this pass.
	    if (nodes[i] instanceof DirectionalLight)
		((DirectionalLight) nodes[i]).updateLight(ctx);
	    else if (nodes[i] instanceof Group)
		((Group) nodes[i]).collectPass(ctx);
	}
	ctx.popNode();
    }

    /**
     * Draws the shapes below this group and queues its post effects.
     */
    void drawPass(ShoutRenderer ctx) {
	drawPass(ctx, true);
    }

    /**
     * @param visible false when this group lies outside the view: its shapes are not drawn, but
     *            its post effects, which have no place of their own, are still queued.
     */
    void drawPass(ShoutRenderer ctx, boolean visible) {
	ctx.pushNode(this);
	Node[] nodes = children.getValue();
	for (int i = 0; nodes != null && i < nodes.length; i++) {
	    // A nested group receives the same visible flag, so a hidden branch still queues post
	    // effects but draws no shapes.
	    if (nodes[i] instanceof Group)
		((Group) nodes[i]).drawPass(ctx, visible);
	    else if (nodes[i] instanceof Shape && visible)
		((Shape) nodes[i]).drawPass(ctx);
	    else if (nodes[i] instanceof PostRenderEffect)
		((PostRenderEffect) nodes[i]).update(ctx);
	}
	ctx.popNode();
    }
}
