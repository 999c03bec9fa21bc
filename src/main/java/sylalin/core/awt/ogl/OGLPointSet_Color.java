/*
 * Draws point sets unlit, in one emissive colour. process returns -1 for an empty FloatArray;
 * otherwise setMode sets flags and transform, resets the material, disables lighting and sends the
 * emissive colour, and then drawPoints draws count points. processBuffer returns -1 and draws
 * nothing.
 */
package sylalin.core.awt.ogl;

import sylalin.core.Material;
import sylalin.core.ValueArray;
import sylalin.core.FloatArray;

/**
 * Color and geometry only.
 */
public final class OGLPointSet_Color extends OGLPrimitiveRasterizer {

    private static final float[] defaultColor = {1, 1, 1};
    private float[] emissiveColor;

    protected final void setMode(int mode) {
        super.setMode(mode);
        nativeBridge.resetMaterial();
        nativeBridge.disableLighting();
        final Material material = target.material;
        // Only the material's presence is checked here; with a material, its emissive value is
        // passed on as it is, and white is used only when there is no material.
        if (material != null) {
            emissiveColor = material.emissiveColor.getValue();
        } else {
            emissiveColor = defaultColor;
        }
        nativeBridge.setEmissiveColor(emissiveColor);
    }

    public final int process(ValueArray va, int mode) {
        final FloatArray points = (FloatArray) va;
        // count is also the point count given to drawPoints.
        if (points.count <= 0) {
            return -1;
        }
        setMode(mode);
        return nativeBridge.drawPoints(points.values, points.scratch, points.scale, points.count);
    }

    public int processBuffer(ValueArray va, int[] pBuffer, int nofPolys, int mode) {
        return -1;
    }
}
