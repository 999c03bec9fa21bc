/*
 * Builds a small tree: root, a Transform, holds the Group arm, which holds hand, and root also
 * holds other. The tests search it by DEF name, type and node instance, and each hit is returned
 * as the path from root to the found node.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class NodeSearcherTest {
    private final Transform root = new Transform();
    private final Group arm = new Group();
    private final Transform hand = new Transform();
    private final Transform other = new Transform();

    public NodeSearcherTest() {
	hand.setDEFName("hand");
	other.setDEFName("other");
	arm.addChildren(new Node[] { hand });
	root.addChildren(new Node[] { arm, other });
    }

    @Test
    public void findsFirstAndAllWithTheirPaths() {
	NodeSearcher searcher = new NodeSearcher();
	searcher.setDefName("hand");
	assertArrayEquals(new Node[] { root, arm, hand }, searcher.searchFirst(root));

	searcher = new NodeSearcher();
	searcher.setType("Transform");
	Node[][] all = searcher.searchAll(root);
	// The hits are root itself, then hand through arm, then other.
	assertEquals(3, all.length);
	assertArrayEquals(new Node[] { root }, all[0]);
	assertArrayEquals(new Node[] { root, arm, hand }, all[1]);
	assertArrayEquals(new Node[] { root, other }, all[2]);

	searcher.setType("Group");
	// Four hits: the three Transforms count as Group, plus arm itself.
	assertEquals(4, searcher.searchAll(root).length);
	// The full class name is accepted as a type, too.
	searcher.setType("sylalin.core.Transform");
	assertSame(root, searcher.searchFirst(root)[0]);
    }

    @Test
    public void findsByNodeAndNotBelowANonRecursiveField() {
	Searcher searcher = new NodeSearcher();
	searcher.setNode(hand);
	assertEquals(3, searcher.searchFirst(root).length);

	arm.children.setRecursivelySearchable(false);
	root.children.setRecursivelySearchable(false);
	// Entries of a non-recursive field are still checked, but nothing below them is. hand, under
	// arm, is therefore not found, while root's direct child other still is.
	assertNull(searcher.searchFirst(root));
	searcher.setNode(other);
	assertArrayEquals(new Node[] { root, other }, searcher.searchFirst(root));

	searcher.setNode(new Group());
	// A node outside the tree gives null.
	assertNull(searcher.searchFirst(root));
    }
}
