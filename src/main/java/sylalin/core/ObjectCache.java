/*
 * Creates objects by reflection from a class name. getInstance keeps one instance per name in a
 * static table shared by the whole process; newInstance makes a fresh one on every call.
 */
package sylalin.core;

import java.util.Hashtable;

/**
 * Makes objects by class name: a shared instance per name, or a fresh one.
 */
public class ObjectCache {
    /** The shared instances by class name. */
    protected static Hashtable cache = new Hashtable();

    /**
     * The instance shared under this class name, made on first use; null when it cannot be made.
     * Errors, such as a missing native library, reach the caller.
     */
    public static synchronized Object getInstance(String className) {
	Object o = cache.get(className);
	if (o == null) {
	    o = newInstance(className);
	    // A failed creation is not cached, so the next call tries again.
	    if (o != null)
		cache.put(className, o);
	}
	return o;
    }

    /**
     * A new instance of the class, or null when it cannot be made.
     */
    public static Object newInstance(String className) {
	try {
	    return Class.forName(className).newInstance();
	} catch (Exception e) {
	    return null;
	}
    }
}
