/*
 * Exercises field change notification, lookup by name, type checks, copying values between fields,
 * observer handover on node-valued fields, group child editing and the object cache, all without a
 * viewer. The counter observer increments calls, so each test reads calls as the number of
 * notifications delivered to it. JUnit makes a new instance for each test method, so calls starts
 * at zero every time.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
    private int calls;

    private final FieldObserver counter = new FieldObserver() {
	public void onFieldChange(Field field, Object userData) {
	    calls++;
	}
    };

    @Test
    public void setValueNotifiesEveryTimeAndOnceAnObserver() {
	Transform t = new Transform();
	// The same observer is registered twice with different user data, yet two setValue calls yield
	// a count of 2, so each observer is notified once per change.
	t.translation.addFieldObserver(counter, null);
	t.translation.addFieldObserver(counter, "again");
	float[] v = { 1, 2, 3 };
	t.translation.setValue(v);
	// Setting the very same array again still notifies; nothing compares the new value with the
	// old one.
	t.translation.setValue(v);
	assertEquals(2, calls);
	// assertSame shows that setValue keeps the caller's array reference.
	assertSame(v, t.translation.getValue());
	assertEquals(3, t.translation.getLength());
	// the node's own observer saw the change too
	assertEquals(2, t.getTransformMatrix()[10], 0);

	// The observer was added twice but is removed once, and the third setValue leaves calls at 2,
	// so one removal drops it entirely.
	t.translation.removeFieldObserver(counter);
	t.translation.setValue(v);
	assertEquals(2, calls);
    }

    @Test
    public void fieldsAreFoundByNameAndCopiedOnlyToTheirType() {
	Transform t = new Transform();
	assertSame(t.scale, t.getField("scale"));
	assertEquals(t.fields.size(), t.getNumFields());
	assertTrue(t.isOfType("Group") && t.isOfType("Node") && !t.isOfType("Shape"));

	Transform u = new Transform();
	u.scale.addFieldObserver(counter, null);
	t.scale.setValue(new float[] { 2, 2, 2 });
	// Copying between fields of the same type shares the array and notifies the target's observers
	// once.
	t.scale.copyValueTo(u.scale);
	assertSame(t.scale.getValue(), u.scale.getValue());
	assertEquals(1, calls);
	// Copying a float field into the node-list field children is ignored, and the target stays
	// empty.
	t.scale.copyValueTo(u.children);
	assertEquals(0, u.children.getLength());
    }

    @Test
    public void geometryMovesItsObserverToTheNewCoordinate() {
	IndexedFaceSet geometry = new IndexedFaceSet();
	Coordinate first = new Coordinate(), second = new Coordinate();
	geometry.coord.setValue(first);
	geometry.coord.setValue(second);
	geometry.coordsDirty = false;
	first.point.setValue(new float[] { 1, 2, 3 });
	assertFalse(geometry.coordsDirty);
	second.point.setValue(new float[] { 1, 2, 3 });
	assertTrue(geometry.coordsDirty);
    }

    @Test
    public void groupChildrenAreAddedAndRemoved() {
	Group g = new Group();
	Node a = new Group(), b = new Group();
	g.children.addFieldObserver(counter, null);
	g.addChildren(new Node[] { a, b });
	g.removeChildren(new Node[] { a });
	assertArrayEquals(new Node[] { b }, g.children.getValue());
	assertEquals(2, calls);
    }

    @Test
    public void objectCacheSharesOrMakesInstances() {
	Object shared = ObjectCache.getInstance("sylalin.core.Group");
	assertSame(shared, ObjectCache.getInstance("sylalin.core.Group"));
	assertNotSame(shared, ObjectCache.newInstance("sylalin.core.Group"));
	assertNull(ObjectCache.getInstance("sylalin.core.NoSuchNode"));
	assertTrue(java.util.Arrays.asList(new CacheKeyList().listKeys()).contains("sylalin.core.Group"));
    }
}
