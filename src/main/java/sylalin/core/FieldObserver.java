/*
 * Receives the changed field and the user data given when the observer was added to that field.
 */
package sylalin.core;

/**
 * Told of every setValue on a field it observes.
 */
public interface FieldObserver {
    void onFieldChange(Field field, Object userData);
}
