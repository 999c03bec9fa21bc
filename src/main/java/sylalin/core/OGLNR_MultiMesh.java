/*
 * Renders a MultiMesh whose triangles are split into groups, one per appearance, through the
 * OpenGL device. apply registers the device processors on its first call and refreshes geometry
 * and appearance tables. It then scans the groups to choose which pipeline stages the mesh needs,
 * computes and applies texture mappings, and sets transform and lights before drawing each group
 * with a program key and a flag word. A group that covers every triangle is drawn as one primitive
 * and ends the call. The appearances array and rendererCache persist between frames and are
 * indexed by group number.
 */
package sylalin.core;

import sylalin.core.awt.OGLAppearanceState;
import sylalin.core.awt.OGLTransformState;
import sylalin.core.awt.ProcessorRegistry;
import sylalin.core.awt.StateSnapshot;
import sylalin.math.MatUtil;

/**
 * A NodeRenderer implementation for OpenGL.
 */
class OGLNR_MultiMesh extends OGLNR_Mesh {
    
    /** The registry. */
    private ProcessorRegistry registry;
    
    /** The effect handle. */
    private int effectId = -1;

    /** The multi mesh key. */
    private int multiMeshKey;
    
    /** The color key. */
    private int colorKey;
    
    /** The tex1 key. */
    private int tex1Key;
    
    /** The color tex1 key. */
    private int colorTex1Key;

    /** The appearances. */
    MultiAppearance[] appearances;

    /**
     * Prepare mesh.
     *
     * @param multiMesh the multi mesh
     * @param pipelineFlags the pipeline flags
     *
     * @return the updated flags
     */
    private final int prepareMesh(MultiMesh multiMesh, int pipelineFlags) {
        // The base renderer adjusts the mesh flags first, and its result is what this method
        // returns.
        int interpolationFlags = super.updateMeshFlags(multiMesh, pipelineFlags);

        // Face masks are rebuilt only when the mesh asks for it and bit 2 is clear, which apply
        // leaves clear only when some group draws as wire or points; otherwise needsRecompute
        // stays set for a later frame.
        if (multiMesh.needsRecompute && ((pipelineFlags & 2) == 0)) {
            buildFaceMasks((TriangleArray) multiMesh.geometryData, multiMesh.coordIndex.value, multiMesh.edgeVisibleIndex.value,
                    multiMesh.ccw.value);
            multiMesh.needsRecompute = false;
        }

        return interpolationFlags;
    }

    /** The model matrix. */
    private final float[] modelMatrix = new float[9];

    /** The renderer cache. */
    StateSnapshot[] rendererCache = new StateSnapshot[0];

    /**
     * Each call draws one MultiMesh for the current context, and the cast requires the node to be
     * one.
     */
    public void apply(Node node) {
        MultiMesh multiMesh = (MultiMesh) node;
        

        // An effectId of -1 means the processors are not yet registered, so registration and
        // rD.addEffect run on the first call only; the four keys returned here later pick the
        // program for each group.
        if (effectId == -1) {
            registry = new ProcessorRegistry();
            registry.setDevice(scene);
            String prefix = "sylalin.core.awt.ogl.OGL";
            
            colorKey = registry.addProcessor(prefix + "TR_Color");  // $NON-NLS-1$
            colorTex1Key = registry.addProcessor(prefix + "TR_ColorTex1"); // $NON-NLS-1$
            tex1Key = registry.addProcessor(prefix + "TR_Tex1");  // $NON-NLS-1$
            multiMeshKey = registry.addProcessor(prefix + "TR_MultiMesh"); // $NON-NLS-1$
            
            effectId = rD.addEffect(registry);
        }
        
        
        // Geometry is refreshed before triangleCount is read, and a mesh with no triangles draws
        // nothing and leaves the device state as it was.
        multiMesh.updateGeometryData();

        TriangleArray cs = (TriangleArray) multiMesh.geometryData;

        int polyCount = cs.triangleCount;

        if (polyCount == 0) {
            return;
        }

        // The appearance tables are rebuilt before they are read.
        if (multiMesh.needsRebuild) {
            multiMesh.buildAppearanceTables();
            multiMesh.needsRebuild = false;
        }

        // Groups and appearances may differ in number: with 3 appearances and 5 groups,
        // minAppCount is 3, the scan below looks only at groups 0 to 2, and the draw loops give
        // groups 3 and 4 appearances[0].
        int appCount = prepareAppearances();
        int polyAppCount = multiMesh.appearanceCount;
        int[] polyAppCounts = multiMesh.appearanceVertexCounts;
        int minAppCount = (appCount <= polyAppCount ? appCount : polyAppCount);

        // prepare mesh and check for specialized processings (wire/texture/
        // opacity...)
        boolean needWireProcessing = false;
        boolean needTexturingProcessing = false;
        boolean needOpacityProcessing = false;
        // Going by the code, this is true whenever the context's renderedObjects list holds any
        // entry.
        boolean sceneContainsTransparency = (context.renderedObjects.size() > 0);
        // Each flag is set by the first group with vertices that needs it and then stays set;
        // groups with no vertices never count.
        for (int polyIndex = 0; polyIndex < minAppCount; polyIndex++) {
            // A null appearance, which the Shape may hold, asks for nothing.
            if (appearances[polyIndex] == null) continue;
            if (!needWireProcessing
                    && (appearances[polyIndex].wire.value || appearances[polyIndex].point.value)
                    && polyAppCounts[polyIndex] > 0) {
                needWireProcessing = true;
            }
            if (!needTexturingProcessing
                    && sceneContainsTransparency
                    && appearances[polyIndex].hasMaterial
                    && !appearances[polyIndex].glowPass
                    && polyAppCounts[polyIndex] > 0) {
                needTexturingProcessing = true;
            }
            if (!needOpacityProcessing && appearances[polyIndex].hasOpacityMap
                    && polyAppCounts[polyIndex] > 0) {
                needOpacityProcessing = true;
            }
        }

        // should we remove some inappropriate interpolations?
        int pipelineFlags = 0;
        // Bit 2 tells prepareMesh that no group draws as wire or points, and bit 1 that no group
        // needs the texturing or opacity stage.
        if (!needWireProcessing) pipelineFlags |= 2;
        if (!needTexturingProcessing && !needOpacityProcessing)
            pipelineFlags |= 1;

        prepareMesh(multiMesh, pipelineFlags);

        // prepare textureMapping
        boolean needTextureMapping = false;
        Node[] textureMappings = null;
        int textureMappingsCount = 0;
        // needTextureMapping becomes true for any non-empty mapping list, even if no entry is a
        // TextureMapping; each mapping found is first given the context and computed over all
        // triangles.
        if (multiMesh.textureMappings != null && multiMesh.textureMappings.value != null
                && multiMesh.textureMappings.getLength() > 0) {
            textureMappingsCount = multiMesh.textureMappings.getLength();
            textureMappings = multiMesh.textureMappings.value;
            for (int k = 0; k < textureMappingsCount; k++) {
                Node tm = textureMappings[k];
                if (tm != null && tm instanceof TextureMapping) {
                    TextureMapping mapping = (TextureMapping) tm;
                    mapping.setContext(context);
                    mapping.computeMapping(polyCount, multiMesh.coordIndex, multiMesh.ccw);
                }
            }
            needTextureMapping = true;
        }

        // check whether there are matrix and texture mapping to process
        boolean needMatrixRendering = false;

        int cSize = 0;
        if (needTextureMapping) {
            // This leaves room for two coordinates at each of the three corners of every triangle,
            // so 10 triangles need 60 floats. A missing array becomes an empty one, which grows to
            // cSize only when a mapping is actually applied.
            cSize = polyCount * 3 * 2;
            if (cs.tangents == null) {
                cs.tangents = new float[0];
            }
        }

        boolean transparent = false;
        boolean closedMesh = false;
        // This second pass over all groups decides whether lit rendering and transparency are
        // needed, and applies each group's texture mapping to that group's vertices.
        for (int polyIndex = 0; polyIndex < polyAppCount; polyIndex++) {
            if (appearances == null || appearances.length == 0) break;
            int vCount = polyAppCounts[polyIndex];
            if (vCount <= 0) continue;
            MultiAppearance appearance = appearances[polyIndex < appCount ? polyIndex : 0];
            
            // closedMesh compares the group's count with the triangle count, so a group covering
            // every triangle maps the whole geometry at once and ends the loop.
            closedMesh = (vCount == polyCount);
            if (appearance != null) {
                boolean okMApp = false;
                // Unlit appearances count only a diffuse map; lit ones also count opacity,
                // specular and bump maps, and any lit group turns on matrix rendering.
                if (appearance.skipLighting) {
                    okMApp |= appearance.hasDiffuseMap;
                } else {
                    needMatrixRendering = true;
                    okMApp |= (appearance.hasDiffuseMap | appearance.hasOpacityMap
                            | appearance.hasSpecularMap | appearance.hasBumpMap);
                }
                if (appearance.transparent
                        || appearance.hasOpacityMap) {
                    transparent = true;
                }
                if (okMApp && needTextureMapping) {
                    int appMapping = appearance.textureMappingIndex;
                    TextureMapping texMap = null;
                    // textureMappingIndex is used as an index into the texture mappings; any value out
                    // of range leaves this appearance unmapped.
                    if (appMapping > -1 && appMapping < textureMappingsCount) {
                        texMap = (TextureMapping) textureMappings[appMapping];
                    }
                    if (texMap != null) {
                        if (cs.tangents.length < cSize) cs.tangents = new float[cSize];
                        if (closedMesh) {  
                            texMap.applyMapping(cs,polyCount);
                            break;  // texture corresponds to all vertices in mesh, don't need to go further
                        }
                        texMap.applyMapping(cs,multiMesh.appearanceVertices[polyIndex],vCount);
                    }
                }
            }
        }

        // The 3x3 part of the view matrix goes to the device through modelMatrix, which is reused
        // on every call.
        if (needMatrixRendering) {
            MatUtil.extract3x3(context.getViewMatrix(), modelMatrix);
            rD.copyMatrix(modelMatrix);
        }

        float[] forward = context.getCameraMatrix();
        rD.setTransform(forward, context.isTransformDirty(), context.isClipped());
        // When collectLights reports a change, or the texturing stage is needed, the lighting
        // model counts as changed, and only then are materials marked new below.
        boolean lightingModelChanged = rD.collectLights(context);
        lightingModelChanged |= needTexturingProcessing;

        // Transparent polygons are depth sorted by the device, which queues them in batches
        // (0x400) and draws the batches back to front.
        int usedPolyFlags = 0;
        // 0x20 goes into every group's flags whenever the mesh marks its faces or adjacency dirty.
        if (multiMesh.facesDirty || multiMesh.adjacencyDirty) {
            usedPolyFlags |= 0x20;
        }
        
        boolean opacitySortNeeded = false;
        // Opacity sorting, flag 0x40, is requested only when the lighting model changed and, in
        // addition, the transform is dirty, the object is clipped, or the camera matrix passes
        // isOrthonormal with tolerance 0.05.
        if (lightingModelChanged && (context.isTransformDirty() || context.isClipped() || 
                                     isOrthonormal(forward,0.05f))) {
            opacitySortNeeded = true;
        } 
        
        // render each appearance
        for (int polyIndex = 0; polyIndex < polyAppCount; polyIndex++) {
            int vCount = polyAppCounts[polyIndex];
            if (vCount <= 0) continue;
            int polyFlags = 0;
            int finalProgram = 0;
            int activeProgramKey = 0;
            StateSnapshot rendererState = null;
            
            // The same index fallback as above picks the group's appearance; with no appearances
            // at all, the group draws with colorKey and no material or texture.
            MultiAppearance appearance = (appearances == null || appearances.length == 0 ? null :
                    appearances[polyIndex < appCount ? polyIndex : 0]);
            
            int[] vIndexList = multiMesh.appearanceVertices[polyIndex];
            
            boolean closed = (vCount == polyCount);
            if (appearance != null) {
                int alphaFlags = 0;
                boolean needAppearance = false;
                boolean newMaterial = false;
                
                // 0x80 asks the device to modulate the diffuse texture by the material's diffuse
                // color, and 0x10 marks a non-solid appearance.
                if (appearance.hasMaterial && appearance.hasDiffuseMap) { 
                    if (((Material)appearance.material.value).modulateTextureWithDiffuse.value) {
                        polyFlags |= 0x80;
                    }
                }
                
                if (!appearance.solid.value) {
                    polyFlags |= 0x10;
                }
                
                if (appearance.transparent
                        || appearance.hasOpacityMap) {
                    alphaFlags |= 1024;
                    needAppearance = true;
                }
                boolean needTransform = true;

                // Unlit groups pick colorTex1Key for a mapped diffuse map with a material, tex1Key
                // for one without a material, and colorKey otherwise; the diffuse texture is bound
                // only when a texture mapping exists.
                if (appearance.skipLighting) {  // TEXTURED
                    needTransform = false;
                    
                    boolean diffuseTexturing = appearance.hasDiffuseMap && needTextureMapping;
                    
                    if (diffuseTexturing && appearance.hasMaterial) {
                        activeProgramKey = colorTex1Key;
                    } else if (diffuseTexturing) {
                        activeProgramKey = tex1Key;
                    } else {
                        activeProgramKey = colorKey;
                    }
                    
                    if (appearance.hasMaterial) {
                        // The material is passed as new only when the lighting model changed and
                        // the appearance is not a glow pass.
                        newMaterial = lightingModelChanged && !appearance.glowPass;
                        rD.setMaterial((Material)appearance.material.value,newMaterial,multiMesh.adjacencyDirty);
                    } else {
                        rD.setMaterial(null,false,false);
                    }
                    if (diffuseTexturing) {
                        rD.setTexture(appearance.texture, appearance.diffuseRepeatS, appearance.diffuseRepeatT,
                                     appearance.diffuseOffsetU,appearance.diffuseOffsetV,appearance.diffuseBilinear);
                    } else {
                        rD.setTexture(null, false, false, 0, 0, false);
                    }
                } else { // LIT
                    // Lit groups use the multi mesh program and hand the whole appearance to the
                    // device.
                    activeProgramKey = multiMeshKey;
                    newMaterial = lightingModelChanged && appearance.hasMaterial && !appearance.glowPass;
                    rD.setAppearance(appearance, newMaterial, multiMesh.adjacencyDirty, needTextureMapping);
                }

                if (newMaterial) {
                    if (opacitySortNeeded) polyFlags |= 0x40;
                }
                
                // Point drawing wins over wire when both are set.
                if (appearance.point.value) {
                    polyFlags |= 0x100;
                } else if (appearance.wire.value) {
                    polyFlags |= 0x200;
                }
                
                // For example, a transparent, non-solid wire group on a mesh with dirty faces gets
                // 0x20 | 0x10 | 0x200 | 0x400 = 0x630.
                finalProgram = (usedPolyFlags | polyFlags | alphaFlags);
                
                if (needAppearance) {
                    // The cache grows to polyIndex + 1 entries and keeps the existing ones, so
                    // each group index holds its own snapshot across frames.
                    if (rendererCache.length <= polyIndex) {
                        StateSnapshot[] update = new StateSnapshot[polyIndex + 1];
                        System.arraycopy(rendererCache, 0, update, 0, rendererCache.length);
                        rendererCache = update;
                    }
                    // Lit appearances keep an OGLAppearanceState, which restores the transform and
                    // the lights too, and unlit ones an OGLTransformState; an entry of the other
                    // kind is replaced.
                    if (needTransform) {
                        if (rendererCache[polyIndex] == null
                                || !(rendererCache[polyIndex] instanceof OGLAppearanceState)) {
                            rendererCache[polyIndex] = new OGLAppearanceState();
                        }
                    } else {
                        if (rendererCache[polyIndex] == null
                                || !(rendererCache[polyIndex] instanceof OGLTransformState)) {
                            rendererCache[polyIndex] = new OGLTransformState();
                        }
                    }

                    // The snapshot is saved before the vertices are transformed, and is then
                    // handed to this group's draw call.
                    rendererCache[polyIndex].save(scene);
                    rendererState = rendererCache[polyIndex];

                    // Transparent groups transform their vertices here: a closed group transforms
                    // all of them, and any other group only the vertices listed for it.
                    if (closed) {
                        drawMesh(cs);
                    } else {
                        drawMeshWithIndices(cs, vIndexList, vCount);
                    }
                }
                    
            } else {  // no appearance
                finalProgram = usedPolyFlags | polyFlags;

                activeProgramKey = colorKey;
                rD.setMaterial(null,false,false);
                rD.setTexture(null, false, false, 0, 0, false);
            }
            // A group that holds every triangle is drawn as one primitive and the method returns,
            // so no group after it is drawn.
            if (closed) {
                rD.drawPrimitive(effectId, activeProgramKey, cs, finalProgram, rendererState);
                return;    // the whole mesh has been drawn at once
            }
            rD.drawIndexed(effectId, activeProgramKey, cs, vIndexList, vCount, finalProgram, rendererState);
        }
    }

    /**
     * Prepare appearances.
     *
     * @return the number of appearances
     */
    private final int prepareAppearances() {
        // The appearance nodes come from the clip shape, and when there are none the count is 0.
        Shape clip = context.getClipShape();

        Node[] apps = clip.appearanceNodes;
        if (apps == null) {
            return 0;
        }

        // The array is replaced only when the count changes, and then each slot is refreshed by
        // reference; the cast requires every node to be a MultiAppearance or null.
        if (appearances == null || appearances.length != apps.length) {
            appearances = new MultiAppearance[apps.length];
        }

        int appCount = appearances.length;
        for (int i = 0; i < appCount; i++) {
            if (appearances[i] != apps[i]) {
                appearances[i] = (MultiAppearance) apps[i];
            }
        }

        return appCount;
    }

}
