/*
 * Draws lit, textured triangle meshes with a diffuse colour. setMode sets flags and transform,
 * resets the material, chooses a diffuse colour, sends any positive transparency and any emissive
 * colour, binds the target texture on unit 0 and applies lights. process draws all triangles, and
 * processBuffer draws those named in the index buffer. Both return -1 for a non-positive count
 * before setting any state.
 */
package sylalin.core.awt.ogl;

import sylalin.core.Material;
import sylalin.core.ValueArray;
import sylalin.core.TriangleArray;

/**
 * Triangles processing with one texture and diffuse color.
 */
public final class OGLTR_ColorTex1 extends OGLPrimitiveRasterizer {

    private static final float[] defaultColor = {1, 1, 1};

    public final void setMode(int mode) {
        super.setMode(mode);
        nativeBridge.resetMaterial();

        final Material material = target.material;
        if (material == null) {
            // Without a material the texels are drawn under a white diffuse colour.
            nativeBridge.setDiffuseColor(defaultColor);
        } else {
            // A null diffuse value sends no diffuse colour, so the reset state applies.
            float[] col = material.diffuseColor.getValue();
            // Activate color information
            if (col != null) {
                // Diffuse color is white if there is a texture and modulateTextureWithDiffuse is off
                if (target.texture != null && !material.modulateTextureWithDiffuse.getValue()) {
                    // For example, a red material over a bound texture with modulation off is
                    // drawn with white, not red.
                    nativeBridge.setDiffuseColor(defaultColor);
                } else {
                    nativeBridge.setDiffuseColor(col);
                }
            }
            // As in OGLTR_Color, transparency is sent only when it is positive.
            float transp = material.transparency.getValue();
            if (transp > 0) {
                nativeBridge.setTransparency(transp);
            }
            // col is reused for the emissive colour, and a null value skips the call.
            col = material.emissiveColor.getValue();
            if (col != null) {
                nativeBridge.setEmissiveColor(col);
            }
        }
        // Activate the texture
        if (target.texture != null) {
            // Unit 0 takes the target's repeat, offset and filtering flags; with no texture, no
            // unit is bound here.
            renderDevice.setTexture(target.texture, 0, target.repeatS, target.repeatT, target.offsetU, target.offsetV, target.bilinear);
        }
        // Lighting states
        renderDevice.applyLights();
    }

    public final int process(ValueArray va, int mode) {
        final TriangleArray geomArray = (TriangleArray) va;
        if (geomArray.triangleCount <= 0) {
            return -1;
        }
        setMode(mode);

        // Unlike the colour-only path, the tangents array is also passed.
        return nativeBridge.drawTrianglesColorTex1(geomArray.values, geomArray.indices, geomArray.weights,
                geomArray.uvs, geomArray.normals, geomArray.scratch, geomArray.tangents, geomArray.triangleCount);
    }

    public int processBuffer(ValueArray va, int[] pBuffer, int nofPolys, int mode) {
        if (nofPolys <= 0) {
            return -1;
        }
        setMode(mode);
        final TriangleArray geomArray = (TriangleArray) va;
        return nativeBridge.drawIndexedTrianglesColorTex1(geomArray.values, geomArray.indices, geomArray.weights,
                geomArray.uvs, geomArray.normals, geomArray.scratch, geomArray.tangents, pBuffer, nofPolys);
    }
}
