package sylalin.core;

/**
 * The pick request a renderer holds.
 */
public class Picker {
}
