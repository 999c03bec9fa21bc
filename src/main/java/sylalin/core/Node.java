/*
 * Base of scene-graph nodes. Each field's constructor calls addField, and getField and
 * getNumFields read that table by name. A node also carries a DEF name and its viewer, and answers
 * type questions by walking its class chain.
 */
package sylalin.core;

import java.util.Hashtable;

/**
 * The base of every scene-graph node: a table of its fields by name, an optional DEF name and the
 * viewer it belongs to.
 */
public class Node {
    /**
     * Stays 0: a non-zero value changes how MultiAppearance and Panorama work.
     */
    public static int flag = 0;

    /** The fields of this node by name; each field registers itself when it is made. */
    Hashtable fields = new Hashtable();

    private String defName;
    private SylaLinViewer viewer;

    public Node() {
    }

    public Node(SylaLinViewer viewer) {
	this.viewer = viewer;
    }

    void addField(Field field) {
	// A second field with the same name replaces the first in the table.
	fields.put(field.getName(), field);
    }

    /**
     * Returns the field of the given name, or null.
     */
    public Field getField(String name) {
	return (Field) fields.get(name);
    }

    public int getNumFields() {
	return fields.size();
    }

    public String getDEFName() {
	return defName;
    }

    public void setDEFName(String defName) {
	this.defName = defName;
    }

    /**
     * True when this node's class, or one it extends, has the given simple or full name.
     */
    public boolean isOfType(String typeName) {
	for (Class c = getClass(); c != null; c = c.getSuperclass()) {
	    String name = c.getName();
	    // Matches full or simple names: a Group answers true to Group, to sylalin.core.Group and
	    // to Node.
	    if (name.equals(typeName) || name.substring(name.lastIndexOf('.') + 1).equals(typeName))
		return true;
	}
	return false;
    }

    public SylaLinViewer getViewer() {
	return viewer;
    }

    public void setViewer(SylaLinViewer viewer) {
	this.viewer = viewer;
    }
}
