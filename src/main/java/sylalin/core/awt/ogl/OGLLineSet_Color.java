/*
 * Draws indexed line sets unlit, in one emissive colour. process rejects a non-positive offset
 * with -1; otherwise setMode applies the base render flags and transform, resets the material,
 * turns lighting off and sends the material's emissive colour or white, and then drawLines runs.
 * processBuffer draws nothing.
 */
package sylalin.core.awt.ogl;

import sylalin.core.Material;
import sylalin.core.ValueArray;
import sylalin.core.IndexedFloatArray;

/**
 *
 * Color and Geometry only.
 */
public final class OGLLineSet_Color extends OGLPrimitiveRasterizer {

    /**
     * Shared white fallback, used when no emissive value can be reached.
     */
    private static final float[] defaultColor = {1, 1, 1};
    private float[] emissiveColor;

    protected final void setMode(int mode) {
        super.setMode(mode);
        nativeBridge.resetMaterial();
        nativeBridge.disableLighting();
        Material material = target.material;
        // Each link is checked, so a missing material, emissive field or value each falls back to
        // white.
        if (material != null && material.emissiveColor != null && material.emissiveColor.getValue() != null) {
            emissiveColor = material.emissiveColor.getValue();
        } else {
            emissiveColor = defaultColor;
        }
        nativeBridge.setEmissiveColor(emissiveColor);
    }

    public final int process(ValueArray va, int mode) {
        IndexedFloatArray geomArray = (IndexedFloatArray) va;
        // offset is the line count handed to drawLines; zero or less returns before any GL state
        // changes.
        if (geomArray.offset <= 0) {
            return -1;
        }
        setMode(mode);

        return nativeBridge.drawLines(geomArray.values, geomArray.indices, geomArray.weights, geomArray.scratch, geomArray.scale, geomArray.offset);
    }

    public int processBuffer(ValueArray va, int[] pBuffer, int nofPolys, int mode) {
        return -1;
    }
}
