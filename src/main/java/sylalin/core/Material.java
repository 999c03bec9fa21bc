package sylalin.core;

/**
 * Material node holding the surface colors of a shape.
 */

public class Material extends Node implements FieldObserver {

    /**
     * Diffuse color.
     */
    public final FloatArrayField diffuseColor =
            new FloatArrayField(this, "diffuseColor", 5,
                    new float[]{0.8f, 0.8f, 0.8f});

    /**
     * Emitted light (appears to be self-luminous).
     */
    public final FloatArrayField emissiveColor =
            new FloatArrayField(this, "emissiveColor", 5,
                    new float[3]);

    /**
     * Transparency of the material.
     */
    public final FloatField transparency =
            new FloatField(this, "transparency", 25, 0f);

    /**
     * Glossiness of the material.
     */
    public final FloatField shininess =
            new FloatField(this, "shininess", 29, 0.2f);

    /**
     * Color of light reflected from shiny areas.
     */
    public final FloatArrayField specularColor =
            new FloatArrayField(this, "specularColor", 5,
                    new float[3]);

    /**
     * Enables or disables diffuse color modulation with texture color.
     */
    public final BooleanField modulateTextureWithDiffuse =
            new BooleanField(this, "modulateTextureWithDiffuse", 0, false);


    /**
     * Set whenever a field changes.
     */
    boolean dirty;

    /**
     * Standard constructor.
     */
    public Material() {
        // Starts true so a new material counts as changed. Its defaults are grey diffuse, black
        // emissive and specular, opaque, and shininess 0.2.
        dirty = true;
        diffuseColor.addFieldObserver(this, null);
        emissiveColor.addFieldObserver(this, null);
        transparency.addFieldObserver(this, null);
        shininess.addFieldObserver(this, null);
        specularColor.addFieldObserver(this, null);
        modulateTextureWithDiffuse.addFieldObserver(this, null);
    }

    /**
     * Responds to changes in fields by setting {@link #dirty} to true.
     */
    public void onFieldChange(Field field, Object value) {
        // Any observed field sets the flag. Nothing in this class clears it.
        dirty = true;
    }

    /**
     * Clean up.
     */
    protected void finalize() throws Throwable {
        // These must match the observers added in the constructor. A new field needs to be added
        // to both lists.
        diffuseColor.removeFieldObserver(this);
        emissiveColor.removeFieldObserver(this);
        transparency.removeFieldObserver(this);
        shininess.removeFieldObserver(this);
        specularColor.removeFieldObserver(this);
        modulateTextureWithDiffuse.removeFieldObserver(this);
        super.finalize();
    }

}
