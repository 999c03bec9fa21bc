/*
 * Renders one indexed face set through a registered OpenGL effect. On first use it registers four
 * processors, giving color, color-plus-texture, texture-only and multi-appearance techniques, and
 * stores the effect id. Each apply reads the clip shape's appearance to decide material, texture,
 * blending, lighting and fill style, updates the mesh's geometry and flags, sets transform, lights
 * and material on the device, picks a technique and draws the triangle array. Fields persist
 * between calls: the effect and technique ids, whether the previous draw was textured, and the
 * reusable blend state object.
 */
package sylalin.core;

import sylalin.core.awt.OGLAppearanceState;
import sylalin.core.awt.OGLTransformState;
import sylalin.core.awt.ProcessorRegistry;
import sylalin.core.awt.StateSnapshot;
import sylalin.math.MatUtil;

class OGLNR_IFS extends OGLNR_Mesh
{

    /**
     * Created on the first apply together with shaderId; the technique ids below index its
     * processors.
     */
    private ProcessorRegistry renderer;

    /**
     * -1 means the processors and effect are not yet registered; it is set once, on the first
     * apply.
     */
    private int shaderId = -1;

    private int colorTechnique;

    private int texTechnique;

    private int colorTexTechnique;

    private int multiMeshTechnique;

    /**
     * Whether the last completed draw was textured; a switch from untextured to textured marks
     * texture coordinates for recomputation.
     */
    private boolean lastTextured = false;

    /**
     * Reused from draw to draw while its subclass fits the current appearance path, and reset to
     * null when blending is off.
     */
    StateSnapshot blend = null;

    /** Matrix derived from the view matrix for multi-appearance meshes */
    private final float normalMatrix[] = new float[9];


    /**
     * Adds 0x20 when texture coordinates were recomputed; if computeTexCoords reports failure,
     * texCoordChanged stays true and the recomputation is tried again on the next call.
     */
    private final int computeRenderFlags( IndexedFaceSet ifs, int flags )
    {
        int renderFlags = super.updateMeshFlags( ifs, flags );

        if ( ifs.texCoordChanged )
        {
            ifs.texCoordChanged = !ifs.computeTexCoords();
            renderFlags |= 0x20;
        }

        // rebuild the triangles from the indices if necessary
        if ( ifs.needsRecompute && ( flags & 2 ) == 0 )
        {
            // Face masks are rebuilt only when bit 2 of flags is clear, which apply arranges for
            // wireframe or point rendering.
            buildFaceMasks( (TriangleArray)ifs.geometryData, ifs.coordIndex.value, null, ifs.ccw.value );
            ifs.needsRecompute = false;
        }
        return renderFlags;
    }


    public void apply( Node node )
    {
        IndexedFaceSet ifs = (IndexedFaceSet)node;

        // Builds the processor names from a shared package prefix and registers all four
        // techniques plus one effect, once per instance.
        if ( shaderId == -1 )
        {
            renderer = new ProcessorRegistry();
            renderer.setDevice( scene );
            String pkgName = "sylalin.core.awt.ogl.OGL";
            colorTechnique = renderer.addProcessor( pkgName + "TR_Color" );
            colorTexTechnique = renderer.addProcessor( pkgName + "TR_ColorTex1" );
            texTechnique = renderer.addProcessor( pkgName + "TR_Tex1" );
            multiMeshTechnique = renderer.addProcessor( pkgName + "TR_MultiMesh" );

            shaderId = rD.addEffect( renderer );
        }

        BaseAppearance appearance = null;
        Appearance clipShapeAps = null;
        Material material = null;
        boolean hasMaterial = false;
        boolean hasTexture = false;
        boolean needsBlending = false;
        boolean pointCloud = false;
        boolean wireFrame = false;
        boolean smoothShading = false;
        boolean isSolid = true;
        boolean selfIlluminated = false;
        boolean doubleSided = false;
        boolean needsLights = false;

        // Lights count as available only when the context has rendered objects.
        boolean hasLights = context.renderedObjects.size() > 0;

        Shape clip = context.getClipShape();

        Node clipAppearance[] = clip.appearance.value;
        if ( clipAppearance != null && clipAppearance.length > 0 )
        {
            if ( clipAppearance[0] instanceof Appearance )
            {
                clipShapeAps = (Appearance)clipAppearance[0];

                material = clipShapeAps.material != null ? (Material)clipShapeAps.material.value : null;

                hasMaterial = material != null;

                if ( hasMaterial )
                {
                    // Transparency above 0.999 counts as fully invisible, so nothing is drawn; any
                    // lower positive transparency turns on blending.
                    if ( material.transparency.value > 0.999f )
                    {
                        return;
                    }
                    if ( material.transparency.value > 0f )
                    {
                        needsBlending = true;
                    }
                }

                hasTexture = clipShapeAps.texture != null && clipShapeAps.texture.value != null;

                if ( hasTexture )
                {
                    PixelBasedTexture ptexture = (PixelBasedTexture)clipShapeAps.texture.value;
                    // A texture with no pixel source, no map, a non-positive width or height, or a
                    // non-positive format is treated as untextured.
                    if ( ptexture == null || ptexture.pixelSource == null || ptexture.pixelSource.textureMap == null
                        || ptexture.pixelSource.textureMap.width <= 0 || ptexture.pixelSource.textureMap.height <= 0
                        || ptexture.pixelSource.textureMap.format <= 0 )
                    {
                        hasTexture = false;
                    }
                }
            }
            else if ( clipAppearance[0].isOfType( "MultiAppearance" ) )
            {
                appearance = (BaseAppearance)clipAppearance[0];
                pointCloud = hasPointStyle( appearance );
                wireFrame = hasWireStyle( appearance );
                smoothShading = hasSmoothShading( appearance );
                isSolid = hasSolidStyle( appearance );
                selfIlluminated = hasSelfIllumination( appearance );
                doubleSided = isDoubleSided( appearance );
                hasMaterial = hasTextureMap( appearance );
                if ( hasMaterial )
                {
                    material = getMaterial( appearance );
                    if ( material.transparency.value > 0f )
                    {
                        needsBlending = true;
                    }
                }
                needsBlending |= hasAlphaBlend( appearance );
                hasTexture = isTextured( appearance );
            }
            // Lighting is needed only when lights exist, a material is present and the appearance
            // is not self-illuminated.
            needsLights = hasLights && hasMaterial && !selfIlluminated;
        }

        boolean ok = true;
        int uvs = 0;
        
        // Without texture coordinate points the mesh is drawn untextured whatever the appearance
        // says; ok is also passed on to the appearance calls.
        if (ifs.texCoordPoints == null || ifs.texCoordPoints.value == null || ifs.texCoordPoints.value.length == 0)
            ok = false;
        if (!ok)
        {
            hasTexture = false;
        }


        if ( appearance == null )
        {
            if ( hasTexture )
            {
                // Turning texturing on after an untextured draw forces texture coordinates to be
                // recomputed.
                if ( !lastTextured )
                {
                    ifs.texCoordChanged = true;
                }
                PixelBasedTexture pixelTexture = (PixelBasedTexture)clipShapeAps.texture.value;
                TextureMap texture2d = pixelTexture.pixelSource.textureMap;
                scene.setTexture( texture2d, pixelTexture.repeatS.value, pixelTexture.repeatT.value, 0.0f, 0.0f, false );
                // Textures with format 2 or 4 also turn on blending.
                needsBlending |= ( texture2d.format == 2 ) || ( texture2d.format == 4 );
            }
            else
            {
                scene.setTexture( null, false, false, 0.0f, 0.0f, false );
            }
        }

        if ( hasMaterial && hasTexture )
        {
            boolean modulate = material.modulateTextureWithDiffuse.value;
        }
        else if ( hasMaterial )
        {
            int matFlags = 1;
        }

        ifs.updateGeometryData();
        TriangleArray tarray = (TriangleArray)ifs.geometryData;

        // An empty triangle array ends the call before any state is set or anything is drawn.
        if ( tarray.triangleCount == 0 )
        {
            return;
        }

        int renderFlags = 0;
        // Bit 2 means filled faces and bit 1 means neither lighting nor double-siding is needed;
        // these decide whether computeRenderFlags rebuilds face masks.
        if ( !wireFrame && !pointCloud )
        {
            renderFlags |= 2;
        }

        if ( !needsLights && !doubleSided )
        {
            renderFlags |= 1;
        }

        computeRenderFlags( ifs, renderFlags );

        // Draw flag bits: 0x80 modulates texture with diffuse, 0x10 marks generated normals or
        // non-solid style, 0x20 dirty faces or adjacency, 0x100 points and 0x200 wireframe.
        int drawFlags = 0;
        if ( hasMaterial && hasTexture && material.modulateTextureWithDiffuse.value )
        {
            drawFlags |= 0x80;
        }
        if ( ifs.autoNormals || !isSolid )
        {
            drawFlags |= 0x10;
        }

        if ( ifs.facesDirty || ifs.adjacencyDirty )
        {
            drawFlags |= 0x20;
        }

        if ( pointCloud )
        {
            drawFlags |= 0x100;
        }
        else if ( wireFrame )
        {
            drawFlags |= 0x200;
        }

        float cameraM[] = context.getCameraMatrix();

        rD.setTransform( cameraM, context.isTransformDirty(), context.isClipped() );

        // Lights collected from the context can switch lighting on even when the appearance did
        // not request it.
        needsLights |= rD.collectLights( context );

        if ( needsLights && ( context.isTransformDirty() || context.isClipped() || isOrthonormal( cameraM, 0.05f ) ) )
        {
            drawFlags |= 0x40;
        }

        // Single appearances set the material directly; smooth-shaded multi-appearances apply
        // everything and then take hasTexture from the device; others first load a normal matrix
        // from the view matrix.
        if ( appearance == null )
        {
            if ( hasMaterial )
            {
                scene.setMaterial( material, needsLights, ifs.facesDirty );
            }
            else
            {
                scene.setMaterial( null, false, false );
            }
        }
        else if ( smoothShading )
        {
            applyAppearance( appearance, ifs.adjacencyDirty, ok );
            hasTexture = scene.texture != null;
        }
        else
        {
            MatUtil.toNormalMatrix( context.getViewMatrix(), normalMatrix );
            scene.applyMatrix( normalMatrix );
            scene.setAppearance( appearance, needsLights, ifs.adjacencyDirty, ok );
        }

        int alphaBlending = 0;

        int technique = colorTechnique;
        // Without a multi-appearance, the technique is color plus texture when a material or dirty
        // normals or adjacency meet a texture, color without texture, texture alone when only a
        // texture exists, and color otherwise.
        if ( appearance == null || smoothShading )
        {
            if ( ( hasMaterial || ifs.normalsDirty || ifs.adjacencyDirty ) && hasTexture )
            {
                technique = colorTexTechnique;
            }
            else if ( ( hasMaterial || ifs.normalsDirty || ifs.adjacencyDirty ) && !hasTexture )
            {
                technique = colorTechnique;
            }
            else if ( hasTexture )
            {
                technique = texTechnique;
            }
        }
        else
        {
            technique = multiMeshTechnique;
        }

        // Blending adds 1024 to the draw flags and saves device state in a transform or appearance
        // state object, matching the path chosen above, before the mesh is drawn.
        if ( needsBlending )
        {
            alphaBlending = 1024;

            if ( appearance == null || smoothShading )
            {
                if ( blend == null || !( blend instanceof OGLTransformState ) )
                {
                    blend = new OGLTransformState();
                }
            }
            else
            {
                if ( blend == null || !( blend instanceof OGLAppearanceState ) )
                {
                    blend = new OGLAppearanceState();
                }
            }
            blend.save( scene );
            drawMesh( tarray );
        }
        else
        {
            blend = null;
        }

        rD.drawPrimitive( shaderId, technique, tarray, alphaBlending | drawFlags, blend );

        // Recorded only when the call reaches the draw; early returns leave the previous value.
        lastTextured = hasTexture;
    }
}
