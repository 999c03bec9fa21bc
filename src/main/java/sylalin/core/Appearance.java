/*
 * Links a Shape's look to one material node and one texture node, both empty (null) until set.
 */
package sylalin.core;

/**
 * A single material and texture for a Shape.
 */
public class Appearance extends BaseAppearance {
    public final NodeField material = new NodeField(this, "material", 22, null);
    public final NodeField texture = new NodeField(this, "texture", 37, null);
}
