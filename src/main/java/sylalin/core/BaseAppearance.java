package sylalin.core;

/**
 * The common type of Appearance and MultiAppearance, the looks a Shape can have.
 */
public abstract class BaseAppearance extends Node {
}
