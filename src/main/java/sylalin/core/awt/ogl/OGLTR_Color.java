/*
 * Draws lit triangle meshes coloured by the material, with no texture. Both entry points return -1
 * for a non-positive count. Otherwise setMode sets flags and transform, resets the material and,
 * when a material exists, sends diffuse colour, any positive transparency and emissive colour
 * before applying the device's lights. process draws the whole triangle array, and processBuffer
 * draws the triangles listed in the given index buffer.
 */
package sylalin.core.awt.ogl;

import sylalin.core.Material;
import sylalin.core.ValueArray;
import sylalin.core.TriangleArray;

/**
 * Triangles processing with diffuse color only (no texture).
 */
public final class OGLTR_Color extends OGLPrimitiveRasterizer {

    public final void setMode(int mode) {
        super.setMode(mode);
        nativeBridge.resetMaterial();

        final Material material = target.material;
        if (material != null) {
            nativeBridge.setDiffuseColor(material.diffuseColor.getValue());
            float transp = material.transparency.getValue();
            // Zero or negative transparency sends nothing, so the state left by resetMaterial
            // stays.
            if (transp > 0) {
                nativeBridge.setTransparency(transp);
            }
            nativeBridge.setEmissiveColor(material.emissiveColor.getValue());
        }
        // Lights are applied after the material values and also when there is no material.
        renderDevice.applyLights();
    }

    public final int process(ValueArray va, int mode) {
        final TriangleArray geomArray = (TriangleArray) va;
        if (geomArray.triangleCount <= 0) {
            return -1;
        }
        setMode(mode);

        return nativeBridge.drawTrianglesColor(geomArray.values, geomArray.indices, geomArray.weights,
                geomArray.uvs, geomArray.normals, geomArray.scratch, geomArray.triangleCount);
    }

    public int processBuffer(ValueArray va, int[] pBuffer, int nofPolys, int mode) {
        // The count checked here is the caller's nofPolys, not the array's triangleCount.
        if (nofPolys <= 0) {
            return -1;
        }
        setMode(mode);
        final TriangleArray geomArray = (TriangleArray) va;
        return nativeBridge.drawIndexedTrianglesColor(geomArray.values, geomArray.indices, geomArray.weights,
                geomArray.uvs, geomArray.normals, geomArray.scratch, pBuffer, nofPolys);
    }
}
