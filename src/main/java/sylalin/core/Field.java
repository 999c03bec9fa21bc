/*
 * Base of every typed field. It ties a name and an id to its owning Node and adds itself to the
 * owner's table when constructed. It keeps FieldObservers with their own user data. Subclasses
 * store the value and call fieldNotify from setValue.
 */
package sylalin.core;

import java.util.Vector;

/**
 * A named value of a node. Setting it notifies every observer, even when the value is the same.
 */
public abstract class Field {
    public static boolean toggleFlag = false;

    private final Node owner;
    private final String name;
    private final int id;
    /**
     * Parallel to userData: index i in each belongs to the same observer.
     */
    private final Vector observers = new Vector();
    private final Vector userData = new Vector();

    /**
     * @param owner the node that owns this field; the field adds itself to its table.
     * @param name the field name.
     * @param id the MFID of the field.
     */
    protected Field(Node owner, String name, int id) {
	this.owner = owner;
	this.name = name;
	this.id = id;
	// A null owner is accepted; the field then belongs to no node's table.
	if (owner != null)
	    owner.addField(this);
    }

    public Node getOwner() {
	return owner;
    }

    public String getName() {
	return name;
    }

    public int getId() {
	return id;
    }

    /**
     * Registers an observer; registering it again only replaces its user data.
     */
    public synchronized void addFieldObserver(FieldObserver observer, Object data) {
	// Vector.indexOf compares with equals, so one observer appears at most once per field.
	int i = observers.indexOf(observer);
	if (i >= 0) {
	    userData.setElementAt(data, i);
	} else {
	    observers.addElement(observer);
	    userData.addElement(data);
	}
    }

    public synchronized void removeFieldObserver(FieldObserver observer) {
	int i = observers.indexOf(observer);
	if (i >= 0) {
	    observers.removeElementAt(i);
	    userData.removeElementAt(i);
	}
    }

    /**
     * Calls every observer. A copy is walked, as observers add and remove observers meanwhile.
     */
    protected void fieldNotify() {
	Object[] o;
	Object[] d;
	synchronized (this) {
	    o = new Object[observers.size()];
	    d = new Object[o.length];
	    observers.copyInto(o);
	    userData.copyInto(d);
	}
	// Observers run outside the lock, in the order they registered; an exception from one stops
	// those after it.
	for (int i = 0; i < o.length; i++)
	    ((FieldObserver) o[i]).onFieldChange(this, d[i]);
    }

    /**
     * Copies the value into a field of the same type through its setValue; does nothing for any
     * other type.
     */
    protected abstract void copyValueTo(Field field);
}
