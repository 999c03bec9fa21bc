/*
 * Draws triangle meshes under a MultiAppearance that can combine material colours, an opacity map,
 * a diffuse texture, a sphere or cube environment map, specular colour and a specular map. setMode
 * sets flags and transform and resets the appearance; with no appearance it only turns lighting
 * off. Otherwise it sets the inverse 3x3 matrix, applies lights and then sets up each enabled
 * layer in turn, binding textures to units 1, 2, 3 and 9, with cube maps going through
 * appendSixTextures. process and processBuffer then draw all triangles or the listed ones,
 * returning -1 for a non-positive count.
 */
package sylalin.core.awt.ogl;

import sylalin.core.Material;
import sylalin.core.MultiAppearance;
import sylalin.core.ValueArray;
import sylalin.core.TriangleArray;

/**
 * Simple triangle array rasterizer.
 */
public final class OGLTR_MultiMesh extends OGLPrimitiveRasterizer {

    /**
     * Codes passed to setEnvMapType: 0 selects the sphere map and 1 the cube map.
     */
    private static final int envMapSphere = 0;
    private static final int envMapCubic = 1;
    private static final float[] defaultColor = {1, 1, 1};
    private boolean dirty = false;

    public final void setMode(int mode) {
        super.setMode(mode);

        // Reset material properties
        nativeBridge.resetAppearance();

        // Get the multiAppearance
        final MultiAppearance app = (MultiAppearance) target.appearance;
        //----------------------------------------------------------------------
        if (app == null) {
            // Returns early: no matrix, lights or layers are set, so the mesh draws with the reset
            // appearance and no lighting.
            nativeBridge.disableLighting();
            return;
        }
        //----------------------------------------------------------------------

        // Inverse matrix for cubic environment map lookup
        nativeBridge.setInvCTM33(target.matrix3);

        // Enable lights
        renderDevice.applyLights();

        //----------------------------------------------------------------------
        // Setup material
        //----------------------------------------------------------------------
        if (app.hasMaterial) {
            // With a material, the diffuse colour is always sent, while transparency and emissive
            // colour are sent only when their flags are set.
            nativeBridge.setDiffuseColor(app.diffuseColor);
            if (app.transparent) {
                nativeBridge.setTransparency(app.transparency);
            }
            if (app.emissiveEnabled) {
                nativeBridge.setEmissiveColor(app.emissiveColor);
            }
            // Disable lighting for a glow pass
            if (app.glowPass) {
                // A glow pass keeps the colours but turns lighting off, even though lights were
                // applied above.
                nativeBridge.disableLighting();
            }
        } else {
            // Without a material, every mesh is drawn unlit.
            nativeBridge.disableLighting();
        }

        //----------------------------------------------------------------------
        // Setup opacity map
        if (app.hasOpacityMap) {
            // The opacity texture is marked not ready before it is bound on unit 1; the specular
            // map is treated the same way, but the diffuse texture is not.
            app.opacityTexture.setReady(false);
            renderDevice.setTexture(app.opacityTexture, 1, app.opacityRepeatS, app.opacityRepeatT,
                    app.opacityOffsetU, app.opacityOffsetV, app.opacityBilinear);
        }

        //----------------------------------------------------------------------
        // Setup diffuse texture
        if (app.hasDiffuseMap) {
            // The diffuse texture goes to unit 2 with its own repeat, offset and filtering
            // settings.
            renderDevice.setTexture(app.texture, 2, app.diffuseRepeatS,
                    app.diffuseRepeatT, app.diffuseOffsetU, app.diffuseOffsetV, app.diffuseBilinear);
        }

        //----------------------------------------------------------------------
        // Setup environment map
        if (app.hasEnvironment) {
            // Tint channels are divided by 255; for example 255, 128, 0 gives 1.0, about 0.502 and
            // 0.0.
            float[] tintInfo = {
                app.envTintRed / 255f, app.envTintGreen / 255f, app.envTintBlue / 255f
            };
            nativeBridge.setEnvMapTint(tintInfo);
            nativeBridge.setEnvMapBlending(app.envStyle);
            // The cube map wins when both flags are set; with neither, tint and blending are still
            // sent but no map is bound.
            if (app.cubeMapEnabled) {
                // Environment maps
                nativeBridge.setEnvMapType(envMapCubic);
                renderDevice.appendSixTextures(app.mapEnabled, app.maps, app.envBilinear);
            } else if (app.sphereMapEnabled) {
                // Reflection map
                nativeBridge.setEnvMapType(envMapSphere);
                // The sphere map is always bound on unit 3 with repeat on in S and T and zero
                // offsets.
                renderDevice.setTexture(app.activeMap, 3, true, true, 0, 0, app.envBilinear);
            }
        }
        
        //----------------------------------------------------------------------
        // setup specular color
        if (app.specularEnabled && app.hasMaterial) {
            // Needs hasMaterial as well, because shininess and specular colour are read from the
            // Material held in app.material.
            Material mat = (Material) app.material.getValue();

            nativeBridge.setSpecularColor(mat.specularColor.getValue());
            nativeBridge.setShininess(mat.shininess.getValue());
        }

        //----------------------------------------------------------------------
        // Setup specular color map
        if (app.hasSpecularMap) {
            // specularLevel is scaled by 255; for example 255 gives 1.0 and 64 gives about 0.251.
            nativeBridge.setSpecularMapAmount(app.specularLevel / 255f);

            app.specularTexture.setReady(false);
            // Unit 9 takes the specular map, with shiftU and shiftV as its offsets.
            renderDevice.setTexture(app.specularTexture, 9, app.specularRepeatS, app.specularRepeatT, app.shiftU, app.shiftV, app.specularBilinear);
        }
    }

    public final int process(ValueArray va, int mode) {
        final TriangleArray geomArray = (TriangleArray) va;
        // The check happens before setMode, so an empty array leaves GL state untouched.
        if (geomArray.triangleCount <= 0) {
            return -1;
        }
        setMode(mode);

        return nativeBridge.drawTrianglesMultiTex(geomArray.values, geomArray.indices, geomArray.weights,
                geomArray.uvs, geomArray.normals, geomArray.scratch, geomArray.tangents, geomArray.triangleCount);
    }

    public int processBuffer(ValueArray va, int[] pBuffer, int nofPolys, int mode) {
        // Here the count is the caller's nofPolys, and the state is set before the cast.
        if (nofPolys <= 0) {
            return -1;
        }
        setMode(mode);
        final TriangleArray geomArray = (TriangleArray) va;
        return nativeBridge.drawIndexedTrianglesMultiTex(geomArray.values, geomArray.indices, geomArray.weights,
                geomArray.uvs, geomArray.normals, geomArray.scratch, geomArray.tangents, pBuffer, nofPolys);
    }
}
