/*
 * Draws one IndexedFaceSet per apply call through the software device's triangle processors. It
 * takes the material and diffuse texture from the clip shape's first appearance. It skips the draw
 * for a fully transparent material or empty geometry, then updates the node's triangle data,
 * normals and texture coordinates. It then transforms, back-flags and, when lit, lights the
 * vertices. Transparent geometry is swapped for a cached copy and drawn with a saved blend state,
 * and solid meshes send only the gathered visible faces.
 */
package sylalin.core;

import sylalin.core.awt.MaterialState;
import sylalin.core.awt.ProcessorRegistry;
import sylalin.core.awt.StateSnapshot;

/**
 * Draws an IndexedFaceSet, and the geometries built on it, on the software device with the
 * Shape's Appearance or MultiAppearance: its Material lit by the frame's lights, and its texture.
 */
class S3DNR_IFS extends S3DNR_Mesh {
    /**
     * -1 until the first apply registers the effect; colorId, texId and colorTexId only hold valid
     * ids after that.
     */
    private int stateId = -1;
    private int colorId, texId, colorTexId;
    private StateSnapshot blend;
    /**
     * Whether the previous draw was textured; a switch from untextured to textured forces the
     * texture coordinates to be recomputed.
     */
    private boolean lastTextured;

    public void apply(Node node) {
	IndexedFaceSet ifs = (IndexedFaceSet) node;
	if (stateId == -1) {
	    ProcessorRegistry registry = new ProcessorRegistry();
	    registry.setDevice(scene);
	    String s3d = "sylalin.core.awt.s3d.S3D";
	    colorId = registry.addProcessor(s3d + "TR_Color");
	    colorTexId = registry.addProcessor(s3d + "TR_ColorTex1");
	    texId = registry.addProcessor(s3d + "TR_Tex1");
	    stateId = renderDevice.addEffect(registry);
	}

	Material material = null;
	TextureMap texture = null;
	boolean repeatS = false, repeatT = false, blended = false;
	// Shape.drawPass sets the clip shape just before it updates its geometry, so these are the
	// appearances of the shape being drawn; a null or empty array leaves material and texture
	// null.
	Node[] apps = context.getClipShape().appearance.value;
	Node first = apps != null && apps.length > 0 ? apps[0] : null;
	if (first instanceof Appearance) {
	    Appearance appearance = (Appearance) first;
	    material = (Material) appearance.material.value;
	    if (appearance.texture.value instanceof PixelBasedTexture) {
		PixelBasedTexture image = (PixelBasedTexture) appearance.texture.value;
		image.update(context);
		// A texture with zero width or height counts as absent, so the mesh draws untextured.
		if (image.getWidth() > 0 && image.getHeight() > 0) {
		    texture = image.pixelSource.textureMap;
		    repeatS = image.repeatS.value;
		    repeatT = image.repeatT.value;
		}
	    }
	} else if (first instanceof MultiAppearance) {
	    // Its material, transparency and diffuse map, as far as the processors here go.
	    MultiAppearance appearance = (MultiAppearance) first;
	    if (hasTextureMap(appearance))
		material = getMaterial(appearance);
	    blended = hasAlphaBlend(appearance);
	    if (isTextured(appearance)) {
		texture = appearance.texture;
		repeatS = appearance.diffuseRepeatS;
		repeatT = appearance.diffuseRepeatT;
	    }
	}
	// A material that lets everything through draws nothing.
	if (material != null && material.transparency.value > 0.999f)
	    return;
	// Without texture coordinates there is nothing to map, so the mesh falls back to the
	// untextured processor.
	if (texture != null && (ifs.texCoordPoints == null || ifs.texCoordPoints.value == null || ifs.texCoordPoints.value.length == 0))
	    texture = null;
	// Coordinates left from an untextured frame are not reused: the first textured frame after one
	// marks them changed.
	if (texture != null && !lastTextured)
	    ifs.texCoordChanged = true;
	lastTextured = texture != null;

	ifs.updateGeometryData();
	TriangleArray geometry = (TriangleArray) ifs.geometryData;
	// Either count being 0 ends the draw before any device state is set.
	if (geometry.triangleCount == 0 || geometry.count == 0)
	    return;

	// Lighting needs both a material and at least one entry in context.renderedObjects; otherwise
	// FLAG_COLOR is requested as well.
	boolean lit = material != null && context.renderedObjects.size() > 0;
	// Smoothed normals only when lit; no edge masks, as nothing is drawn as wire.
	updateMeshFlags(ifs, lit ? FLAG_NORMAL : FLAG_NORMAL | FLAG_COLOR);
	if (texture != null && ifs.texCoordChanged)
	    ifs.texCoordChanged = !ifs.computeTexCoords();

	boolean transparent = blended || material != null && material.transparency.value > 0;
	if (transparent) {
	    // Transparent faces are queued, sorted by depth, and drawn after the opaque ones, so they
	    // keep a copy of their own if the geometry is drawn again in this frame.
	    geometry = (TriangleArray) renderDevice.getCachedNode(geometry);
	}
	drawPoints(geometry);
	transformVertices(geometry);
	computeBackFlags(geometry);
	// Normals are transformed only when lit and ifs.facesDirty is set.
	if (lit && ifs.facesDirty)
	    transformNormals(geometry);
	if (lit) {
	    // lightVertices reads ifs.geometryData, so the node points at the array being drawn,
	    // possibly the cached copy, for the call and gets its own array back afterwards.
	    ValueArray own = ifs.geometryData;
	    ifs.geometryData = geometry;
	    lightVertices(ifs, true, material.diffuseColor.value);
	    ifs.geometryData = own;
	}

	int processor = colorId;
	// texId only when there is no material and neither normalsDirty nor adjacencyDirty is set; any
	// of those selects colorTexId.
	if (texture != null)
	    processor = material != null || ifs.normalsDirty || ifs.adjacencyDirty ? colorTexId : texId;
	scene.setMaterial(material, lit, lit);
	if (texture != null)
	    scene.setTexture(texture, repeatS, repeatT, 0, 0, false);
	else
	    scene.setTexture(null, false, false, 0, 0, false);

	// Transparent draws add bit 1024 and pass the blend snapshot; opaque draws pass 0 and null.
	int flags = 0;
	StateSnapshot state = null;
	if (transparent) {
	    flags |= 1024;
	    // One MaterialState is made on the first transparent draw and reused, saving the scene's
	    // current state each time.
	    if (blend == null)
		blend = new MaterialState();
	    blend.save(scene);
	    state = blend;
	}
	geometry.syncSelection();
	// For a solid mesh only the indices gatherVisibleIndices puts in visibleIndices are drawn,
	// after computeBackFlags has run; a count of 0 draws nothing.
	if (ifs.solid.value) {
	    int count = gatherVisibleIndices(geometry);
	    if (count > 0)
		renderMeshSubset(stateId, processor, geometry, visibleIndices, count, flags, state);
	} else {
	    renderMesh(stateId, processor, geometry, flags, state);
	}
    }
}
