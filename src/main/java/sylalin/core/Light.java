/*
 * Abstract base for light nodes that gives every subclass the same fields: the groups it affects,
 * its color, its intensity and whether it is switched on.
 */
package sylalin.core;

/**
 * Base class of the light nodes.
 */

public abstract class Light extends Node {

    // default color
    public final float[] defaultColor = new float[]{1.0f, 1.0f, 1.0f};

    /* --------------------------------------------
          FIELDS of class light
         -------------------------------------------*/

    public final StringArrayField affectedGroups = new StringArrayField(this, "affectedGroups", 0, null);
    /**
     * Starts as white through defaultColor, whose three components are each 1.0.
     */
    public final FloatArrayField color = new FloatArrayField(this, "color", 5, defaultColor);
    public final FloatField intensity = new FloatField(this, "intensity", 29, 1f);
    public final BooleanField on = new BooleanField(this, "on", 0, true);

}
