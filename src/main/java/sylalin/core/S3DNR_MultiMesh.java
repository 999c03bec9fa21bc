/*
 * Draws a MultiMesh whose faces are split into groups, each group drawn with the MultiAppearance
 * at the same index in the current Shape's appearance list, or the first one when the Shape has
 * fewer. apply runs in a fixed order: register the processors once, rebuild the mesh's tables,
 * scan the groups to build a mask for prepareMesh, apply texture mappings, transform and light the
 * vertices, then draw each group. Groups share one geometry, so a partial group either saves and
 * restores the vertex array around its draw or, when transparent, draws from a cached copy. A
 * group that covers every face ends each per-group loop early.
 */
package sylalin.core;

import sylalin.core.awt.AppearanceState;
import sylalin.core.awt.MaterialState;
import sylalin.core.awt.StateSnapshot;
import sylalin.math.MatUtil;

/**
 * Mesh renderer for MultiMesh nodes. The faces of the mesh are split into
 * groups and every group is drawn with its own MultiAppearance taken from
 * the Shape being drawn.
 */
class S3DNR_MultiMesh extends S3DNR_Mesh {

	/** Registry of the mesh processors */
	sylalin.core.awt.ProcessorRegistry renderState;

	/** State id of the processor to render meshes with depth */
	private int multiMeshStateId = -1;

	/** Ids of the registered mesh processors */
	private int trMultiMeshId;
	/**
	 * Effect ids returned by addProcessor; render picks one per group from the group's lighting
	 * and texture needs.
	 */
	private int trColorId;
	private int trTex1Id;
	private int trColorTex1Id;

	/** All appearances for the current Shape */
	private MultiAppearance[] appearances;


	/**
	 * Upper 3x3 of the view matrix, refilled and handed to the device whenever a lit group is
	 * present.
	 */
	private final float[] textureMatrix = new float[9];

	/**
	 * One saved pipeline state per group index, grown to k + 1 on demand and reused across frames
	 * when its type still fits the group's path.
	 */
	sylalin.core.awt.StateSnapshot[] pipelineHandlers = new sylalin.core.awt.StateSnapshot[0];

	/** Buffer with my original coordinates */
	private static float[] savedCoords = new float[0];

	/**
	 * Per-group result of vertex lighting, passed to setMaterial or setAppearance when that group
	 * is drawn.
	 */
	private boolean[] shadedFlags = new boolean[0];

	/**
	 * Only ever allocated, never written, so copying from it clears shadedFlags to false.
	 */
	private static boolean[] savedShadedFlags = new boolean[0];

	/**
	 * Updates the cached mesh data before drawing
	 * 
	 * @param mesh
	 *            mesh being drawn
	 * @param flags
	 *            flags passed to mesh rendering
	 */
	private final int prepareMesh(MultiMesh mesh, int flags) {
		// The returned flags come from the superclass; this method adds only the face-mask
		// rebuild.
		int result = super.updateMeshFlags(mesh, flags);

		// Bit 2 is set by apply when no group draws wire or points, so face masks are rebuilt only
		// when some group shows edges.
		if (mesh.needsRecompute && ((flags & 2) == 0)) {
			buildFaceMasks((TriangleArray) mesh.geometryData, mesh.coordIndex.value, mesh.edgeVisibleIndex.value, mesh.ccw.value);
			// Cleared so the masks are not rebuilt again until the mesh sets the flag.
			mesh.needsRecompute = false;
		}
		return result;
	}

	/**
	 * Render a mesh
	 * 
	 * @param object
	 *            the mesh to render
	 */
	public void apply(Node object) {

		// The cast throws ClassCastException for any other node type.
		MultiMesh mesh = (MultiMesh) object;

		// Registration runs once per renderer; multiMeshStateId stays -1 until the first apply.
		if (multiMeshStateId == -1) {
			renderState = new sylalin.core.awt.ProcessorRegistry();
			renderState.setDevice(this.scene);

			// Register mesh processors
			String sid = "sylalin.core.awt.s3d.S3D";
			trColorId = renderState.addProcessor(sid + "TR_Color");
			trColorTex1Id = renderState.addProcessor(sid + "TR_ColorTex1");
			trTex1Id = renderState.addProcessor(sid + "TR_Tex1");
			trMultiMeshId = renderState.addProcessor(sid + "TR_MultiMesh");
			multiMeshStateId = renderDevice.addEffect(renderState);

		}

		// Geometry is refreshed before triangleCount is read; an empty mesh returns before any
		// device state changes.
		mesh.updateGeometryData();
		TriangleArray geometry = (TriangleArray) mesh.geometryData;
		int faceCount = geometry.triangleCount; 
		if (faceCount == 0) {
			return;
		}
		// if appearances definition or state has changed update inner table, before it is read
		if (mesh.needsRebuild) {
			// Tables are rebuilt first because appearanceCount and the per-group vertex arrays are
			// read right after.
			mesh.buildAppearanceTables();
			mesh.needsRebuild = false;
		}
		// Collect appearances
		int shapeAppearances = collectAppearances();
		// Clamping means Shape appearances beyond the mesh's group count are ignored; for example
		// 5 appearances and 3 groups gives 3.
		int multiAppearances = mesh.appearanceCount;
		int[] appearanceVertices = mesh.appearanceVertexCounts;
		shapeAppearances = (shapeAppearances > multiAppearances) ? multiAppearances : shapeAppearances;
		// These are 0 or 1 and only ever switch on, so each test stops once its flag is set.
		int hasWireframe = 0;
		int hasTexture = 0;
		int hasVertexColors = 0;
		//
		boolean hasRenderedObjects = (context.renderedObjects.size() > 0);
		// Only groups with at least one vertex count toward the mask.
		for (int i = 0; i < shapeAppearances; i++) {
			// A null appearance, which the Shape may hold, asks for nothing.
			if (appearances[i] == null) {
				continue;
			}
			if ((hasWireframe == 0) && (appearances[i].wire.value || appearances[i].point.value) && (appearanceVertices[i] > 0)) {
				hasWireframe = 1;
			}
			if ((hasTexture == 0) && hasRenderedObjects && appearances[i].hasMaterial && !appearances[i].glowPass && (appearanceVertices[i] > 0)) {
				hasTexture = 1;
			}
			if ((hasVertexColors == 0) && appearances[i].hasOpacityMap && (appearanceVertices[i] > 0)) {
				hasVertexColors = 1;
			}
		}
		//
		int mask = 0;
		// Bit 2 means no edges are drawn; bit 1 means no group needs material lighting or an
		// opacity map.
		if (hasWireframe == 0) {
			mask |= 2;
		}
		if ((hasTexture == 0) && (hasVertexColors == 0)) {
			mask |= 1;
		}
		//
		prepareMesh(mesh, mask);

		// Apply coordinate effects
		Node[] tmxNodes = null;
		int tmxCount = 0;
		// Mappings are computed once per call, before any group applies them.
		boolean hasTextures = ((mesh.textureMappings != null) && (mesh.textureMappings.value != null) && (mesh.textureMappings.getLength() > 0));
		if (hasTextures) {
			tmxCount = mesh.textureMappings.getLength();
			tmxNodes = mesh.textureMappings.value;
			int k = 0;
			while (k < tmxCount) {
				// Null entries and nodes of other types are skipped.
				if ((tmxNodes[k] != null) && (tmxNodes[k] instanceof TextureMapping)) {
					TextureMapping tex = (TextureMapping) tmxNodes[k];
					tex.setContext(this.context);
					tex.computeMapping(faceCount, mesh.coordIndex, mesh.ccw);
				}
				k++;
			}
		}

		boolean useTextureMatrix = false;
		// Two floats per face corner; 10 faces gives 3 * 10 * 2 = 60.
		int tangentCount = 0;
		if (hasTextures) {
			// Reserve space for tangents
			tangentCount = (3 * faceCount) << 1;
			// An empty array lets the length check below run before any mapping is applied; the
			// real size is allocated only when needed.
			if (geometry.tangents == null) {
				geometry.tangents = new float[0];
			}
		}
		boolean needsTransparency = false; // Check for later transparency
		boolean entire = false;
		MultiAppearance appearance;
		int currentCount;
		// Groups without vertices are skipped; groups beyond shapeAppearances reuse appearance 0.
		for (int i = 0; (i < multiAppearances) && (appearances != null) && (appearances.length != 0); i++) {
			if ((currentCount = appearanceVertices[i]) <= 0) {
				continue;
			}
			boolean needs2DMapping = false;
			appearance = (i < shapeAppearances) ? appearances[i] : appearances[0];
			entire = (currentCount == faceCount);
			if (appearance != null) {
				// Mark this for texture coordinates
				if (appearance.skipLighting) {
					if (appearance.hasDiffuseMap) {
						needs2DMapping = true;
					}
				}
				else {
					useTextureMatrix = true;
					if (appearance.hasDiffuseMap || appearance.hasOpacityMap || appearance.hasSpecularMap || appearance.hasBumpMap) {
						needs2DMapping = true;
					}
				}
				// Mark this for no depth writing
				if (appearance.transparent || appearance.hasOpacityMap) {
					needsTransparency = true;
				}
				if (needs2DMapping) {
					// textureMappingIndex selects the texture mapping. A value outside 0 to tmxCount - 1
					// leaves the group without generated coordinates, and so untextured.
					int indexInEffect = appearance.textureMappingIndex;
					TextureMapping tex = null;
					if (hasTextures && (indexInEffect > -1) && (indexInEffect < tmxCount)) {
						tex = (TextureMapping) tmxNodes[indexInEffect];
					}
					if (tex != null) {
						if (geometry.tangents.length < tangentCount) {
							geometry.tangents = new float[tangentCount];
						}
						// A mapping for a group that covers every face is applied once to the
						// whole mesh, and the loop ends since no other group can hold faces.
						if (entire) {
							tex.applyMapping(geometry, geometry.triangleCount);
							break;
						} else {
							tex.applyMapping(geometry, mesh.appearanceVertices[i], currentCount);
						}
					} else {
						// No map is sampled this frame, and no coordinates are looked for.
						appearance.textureMappingIndex = -1;
						appearance.hasDiffuseMap = appearance.hasOpacityMap = appearance.hasSpecularMap = appearance.hasBumpMap = false;
					}
				}
			}
		}
		// Load the correct texture transform
		if (useTextureMatrix) {
			// Only the 3x3 rotation part of the view matrix is copied.
			MatUtil.extract3x3(this.context.getViewMatrix(), textureMatrix);
			renderDevice.copyMatrix(textureMatrix);
		}
		// From here on geometry may be the device's cached copy, and every transform, lighting and
		// draw step works on it.
		if (needsTransparency) {
			// Use a copy of the geometry for transparent groups
			geometry = (TriangleArray) renderDevice.getCachedNode(geometry);
		}

		drawPoints(geometry);
		transformVertices(geometry);
		computeBackFlags(geometry);

		// Normals are transformed only when faces changed and some group is lit or uses an opacity
		// map.
		if (mesh.facesDirty && (hasTexture != 0 || hasVertexColors != 0)) {
			transformNormals(geometry);
		}

		// Reset the shading results of every group
		int linesLength = shadedFlags.length;
		boolean allTriangles = false;
		if (linesLength < multiAppearances) {
			shadedFlags = new boolean[multiAppearances];
		} else {
			if (savedShadedFlags.length < multiAppearances) {
				savedShadedFlags = new boolean[multiAppearances];
			}
			System.arraycopy(savedShadedFlags, 0, shadedFlags, 0, multiAppearances);
		}
		// Evaluate lighting for every lit group
		if (hasTexture != 0) {
			allTriangles = true;
			int k = 0;
			boolean[] hasShadingArray = shadedFlags;
			boolean isOpaque;
			int[] faceVertices;
			
			while (k < multiAppearances) {
				if ((appearances == null) || (appearances.length == 0)) {
					allTriangles = false;
					break;
				}
				if ((currentCount = appearanceVertices[k]) <= 0) {
					k++;
					continue;
				}
				//
				appearance = (k < shapeAppearances) ? appearances[k] : appearances[0];
				if (appearance == null) {
					allTriangles = false;
				} else {
					//
					isOpaque = !appearance.solid.value;
					if (!isOpaque) {
						allTriangles = false;
					}
					//
					if (hasRenderedObjects && appearance.hasMaterial && !appearance.glowPass) {
						faceVertices = mesh.appearanceVertices[k];
						boolean wholeGroup = (currentCount == faceCount);
						boolean wholeVisible;
						if (!isOpaque) {
							if (wholeGroup) {
								currentCount = gatherVisibleIndices(geometry);
							} else {
								currentCount = gatherVisibleSubset(geometry, faceVertices, currentCount);
							}
							// A group with no faces left after gathering is not lit.
							if (currentCount <= 0) {
								k++;
								continue;
							}
							faceVertices = visibleIndices;
							wholeVisible = (currentCount == faceCount);
						} else {
							wholeVisible = wholeGroup;
						}
						boolean materialApplied = appearance.materialApplied;
						float[] color = S3DNR_Mesh.unitColor;
						Material material = (Material) appearance.material.value;
						if (material != null) {
							color = material.diffuseColor.value;
						}
						// When the visible faces cover the whole mesh, all vertices are lit in one
						// call and the loop ends.
						if (wholeVisible) {
							hasShadingArray[k] = lightVertices(mesh, materialApplied, color);
							break;
						}
						hasShadingArray[k] = lightVertexSubset(mesh, faceVertices, currentCount, isOpaque, materialApplied, color);
					}
				}
				k++;
			}
		}
		// context.rendered selects between the clipped subset path and the direct project-and-draw
		// path below.
		boolean ready = context.rendered;
		// entire holds its value from the last group seen in the texture mapping loop.
		if ((ready && (entire)) || !allTriangles) {
			geometry.syncSelection(); 
		}
		
		// Render each group individually
		int k = 0;
		while (k < multiAppearances) {
			if ((currentCount = appearanceVertices[k]) <= 0) {
				k++;
				continue;
			}
			// With no appearances at all, every group draws with the plain color effect and no
			// material or texture.
			appearance = (appearances == null || appearances.length == 0) ? null : ((k < shapeAppearances) ? appearances[k] : appearances[0]);
			int[] faceVertices = mesh.appearanceVertices[k];
			// A null appearance counts as solid, so its faces still go through the gather calls.
			boolean isOpaque = (appearance != null) ? !appearance.solid.value : false;
			entire = (currentCount == faceCount);
			boolean entireVisible;
			if (!isOpaque) {
				if (entire) {
					currentCount = gatherVisibleIndices(geometry);
				} else {
					currentCount = this.gatherVisibleSubset(geometry, faceVertices, currentCount);
				}
				if (currentCount <= 0) {
					k++;
					continue;
				}
				faceVertices = visibleIndices;
				entireVisible = (currentCount == faceCount);
			} else {
				entireVisible = entire;
			}
			int flags = 0;
			int effectId = trColorId;
			StateSnapshot stateSnapshot = null;
			boolean drawsEdges = false;
			if (appearance != null) {
				// needsTransparency is reassigned per group here; for a null appearance it keeps
				// the value from earlier.
				needsTransparency = false;
				// A point appearance wins over wire; 0x100 and 0x200 are never both set.
				if (appearance.point.value) {
					drawsEdges = true;
					flags |= 0x100;
				} else if (appearance.wire.value) {
					drawsEdges = true;
					flags |= 0x200;
				}
				// 1024 marks the draw as transparent, matching the snapshot taken below.
				if (appearance.transparent || appearance.hasOpacityMap) {
					flags |= 1024;
					needsTransparency = true;
				}
				boolean wantsNonDefaultAppearance = true;
				// The unlit path picks one of three effects: color with texture when it has both a
				// map and a material, texture only, or plain color.
				if (appearance.skipLighting) {
					wantsNonDefaultAppearance = false;
					boolean needsTexture = appearance.hasDiffuseMap && hasTextures;
					if (needsTexture && appearance.hasMaterial) {
						effectId = trColorTex1Id;
					} else if (needsTexture) {
						effectId = trTex1Id;
					} else {
						effectId = trColorId;
					}

					// First activate material parameters, then states
					if (appearance.hasMaterial) {
						renderDevice.setMaterial((Material) appearance.material.value, hasRenderedObjects && appearance.hasMaterial && !appearance.glowPass, shadedFlags[k]);
					} else {
						renderDevice.setMaterial(null, false, false);
					}
					if (needsTexture) {
						renderDevice.setTexture(appearance.texture, appearance.diffuseRepeatS, appearance.diffuseRepeatT, appearance.diffuseOffsetU, appearance.diffuseOffsetV,
								appearance.diffuseBilinear);
						// Bit 2 is set when the texture uses bilinear filtering or the device
						// reports ready.
						if (appearance.diffuseBilinear || context.isDeviceReady()) {
							flags |= 2;
						}
					}
					else {
						renderDevice.setTexture(null, false, false, 0f, 0f, false);
					}
				} else {
					// The lit path hands the whole appearance to the device in one call and always
					// uses the multi-mesh effect.
					effectId = trMultiMeshId;
					renderDevice.setAppearance(appearance, hasRenderedObjects && appearance.hasMaterial && !appearance.glowPass, shadedFlags[k], hasTextures);
				}
				// Keep a reference to the current state
				if (needsTransparency) {
					if (pipelineHandlers.length <= k) {
						StateSnapshot[] extended = new StateSnapshot[k + 1];
						System.arraycopy(pipelineHandlers, 0, extended, 0, pipelineHandlers.length);
						pipelineHandlers = extended;
					}
					if (wantsNonDefaultAppearance) {
						if ((pipelineHandlers[k] == null) || !(pipelineHandlers[k] instanceof AppearanceState)) {
							pipelineHandlers[k] = new AppearanceState();
						}
					} else {
						if ((pipelineHandlers[k] == null) || !(pipelineHandlers[k] instanceof MaterialState)) {
							pipelineHandlers[k] = new MaterialState();
						}
					}
					pipelineHandlers[k].save(this.scene);
					stateSnapshot = pipelineHandlers[k];
				}
			} else {
				effectId = trColorId;
				renderDevice.setMaterial(null, false, false);
				renderDevice.setTexture(null, false, false, 0f, 0f, false);
			}
			int[] indices;
			// A transparent part is drawn later, from the queue, so it takes the path that gives it
			// vertices of its own even when no clipping is needed.
			if (ready || (needsTransparency && !entire)) {
				// A group whose visible faces cover the mesh is drawn whole, and no later group is
				// drawn.
				if (entireVisible) {
					renderMesh(multiMeshStateId, effectId, geometry, flags, stateSnapshot);
					break;
				}
				TriangleArray geom = geometry; // Default
				indices = faceVertices;
				int faceCountMesh = currentCount;
				boolean restored = false;
				if (!entire) { // Partial update
					// A transparent partial group gets its own geometry with every attribute
					// copied, and any array still shared with the source is replaced first. Sizes
					// are count*4 for vertices, stride for indices, stride*3 or stride*2 for
					// per-index data, triangleCount*3 for per-face data and triangleCount for per-face flags.
					if (needsTransparency) {
						// Do a full copy
						geom = (TriangleArray) renderDevice.getCachedNode(geometry);
						// Copy coordinates and vertices
						int copySize = geometry.count << 2;
						if ((geom.vertices == null) || (geom.vertices.length < copySize)) {
							geom.vertices = new float[copySize];
						}
						System.arraycopy(geometry.vertices, 0, geom.vertices, 0, copySize);
						copySize = geometry.stride;
						if ((geom.indices == geometry.indices) || (geom.indices == null) || (geom.indices.length < copySize)) {
							geom.indices = new int[copySize];
						}
						System.arraycopy(geometry.indices, 0, geom.indices, 0, copySize);
						// Copy normals and colors
						if (geometry.texCoordsA != null) {
							copySize = geometry.triangleCount * 3;
							if ((geom.texCoordsA == geometry.texCoordsA) || (geom.texCoordsA == null) || (geom.texCoordsA.length < copySize)) {
								geom.texCoordsA = new float[copySize];
							}
							System.arraycopy(geometry.texCoordsA, 0, geom.texCoordsA, 0, copySize);
						}
						if (geometry.texCoordsB != null) {
							copySize = geometry.stride * 3;
							if ((geom.texCoordsB == geometry.texCoordsB) || (geom.texCoordsB == null) || (geom.texCoordsB.length < copySize)) {
								geom.texCoordsB = new float[copySize];
							}
							System.arraycopy(geometry.texCoordsB, 0, geom.texCoordsB, 0, copySize);
						}
						if (geometry.normals != null) {
							copySize = geometry.triangleCount * 3;
							if ((geom.normals == null) || (geom.normals.length < copySize)) {
								geom.normals = new float[copySize];
							}
							System.arraycopy(geometry.normals, 0, geom.normals, 0, copySize);
						}
						if (geometry.scratch != null) {
							copySize = geometry.stride * 3;
							if ((geom.scratch == null) || (geom.scratch.length < copySize)) {
								geom.scratch = new float[copySize];
							}
							System.arraycopy(geometry.scratch, 0, geom.scratch, 0, copySize);
						}
						if (geometry.tangentsA != null) {
							copySize = geometry.triangleCount * 3;
							if ((geom.tangentsA == null) || (geom.tangentsA.length < copySize)) {
								geom.tangentsA = new float[copySize];
							}
							System.arraycopy(geometry.tangentsA, 0, geom.tangentsA, 0, copySize);
						}
						if (geometry.tangentsB != null) {
							copySize = geometry.stride * 3;
							if ((geom.tangentsB == null) || (geom.tangentsB.length < copySize)) {
								geom.tangentsB = new float[copySize];
							}
							System.arraycopy(geometry.tangentsB, 0, geom.tangentsB, 0, copySize);
						}
						// Copy tangents
						if ((geometry.tangents != null) && (geometry.tangents.length > 0)) {
							copySize = geometry.stride << 1;
							if ((geom.tangents == geometry.tangents) || (geom.tangents == null) || (geom.tangents.length < copySize)) {
								geom.tangents = new float[copySize];
							}
							System.arraycopy(geometry.tangents, 0, geom.tangents, 0, copySize);
						}
						// Copy visibility flags masks
						if (geometry.visible != null) {
							copySize = geometry.triangleCount;
							if ((geom.visible == null) || (geom.visible.length < copySize)) {
								geom.visible = new boolean[copySize];
							}
							System.arraycopy(geometry.visible, 0, geom.visible, 0, copySize);
						}
						// If needed, copy edge drawing bitflags
						if (drawsEdges && (geometry.edgeMasks != null)) {
							copySize = geometry.triangleCount;
							if ((geom.edgeMasks == null) || (geom.edgeMasks.length < copySize)) {
								geom.edgeMasks = new int[copySize];
							}
							System.arraycopy(geometry.edgeMasks, 0, geom.edgeMasks, 0, copySize);
						}
					} else {
						// Only save the transformed vertices, they are restored after drawing
						int copySize = geometry.count << 2;
						if (savedCoords.length < copySize) {
							savedCoords = new float[copySize];
						}
						System.arraycopy(geometry.vertices, 0, savedCoords, 0, copySize);
						restored = true;
					}
					// Selection is synced on whichever geometry is drawn, copy or shared.
					geom.syncSelection();
				}
				// Render appearance's part of the geometry.
				renderMeshSubset(multiMeshStateId, effectId, geom, indices, faceCountMesh, flags, stateSnapshot);
				// Restoring undoes any change drawing made to the vertices, so the next group
				// starts from the same coordinates.
				if (restored) {
					System.arraycopy(savedCoords, 0, geometry.vertices, 0, (geometry.count << 2));
				}
			} else {
				// Drawing the whole mesh projects the vertices in place; the loop then ends, so
				// nothing reads them afterward.
				if (entireVisible) {
					renderDevice.projectPoints(geometry.vertices, geometry.vertices, geometry.count);
					renderDevice.drawPrimitive(multiMeshStateId, effectId, geometry, flags, stateSnapshot);
					break;
				}
				boolean restored = false;
				indices = faceVertices;
				if (!entire) { // Partial update
					// Only save the transformed vertices, they are restored after drawing
					int copySize = geometry.count << 2;
					if (savedCoords.length < copySize) {
						savedCoords = new float[copySize];
					}
					System.arraycopy(geometry.vertices, 0, savedCoords, 0, copySize);
					restored = true;
					geometry.syncSelection();
				}
				// Only the group's face vertices are projected, then drawn by index.
				renderDevice.projectFaceVertices(geometry, indices, currentCount);
				renderDevice.drawIndexed(multiMeshStateId, effectId, geometry, indices, currentCount, flags, stateSnapshot);
				if (restored) {
					System.arraycopy(savedCoords, 0, geometry.vertices, 0, (geometry.count << 2));
				}
			}
			// A group that covers every face leaves nothing for later groups.
			if (entire) {
				break;
			}
			k++;
		}
	}

	/**
	 * Collects the appearances of the Shape being drawn.
	 */
	private final int collectAppearances() {
		// With no appearance nodes, 0 is returned and the previous appearances array is kept.
		Node[] array = this.context.getClipShape().appearanceNodes;
		if (array == null) {
			return 0;
		}
		// The array is reallocated only when the Shape's count changes; otherwise entries are
		// updated in place.
		if ((appearances == null) || (appearances.length != array.length)) {
			appearances = new MultiAppearance[array.length];
		}
		int len = appearances.length;
		for (int i = 0; i < len; i++) {
			if (appearances[i] != array[i]) {
				// The cast throws ClassCastException for any node that is not a MultiAppearance;
				// null entries are stored as null.
				appearances[i] = (MultiAppearance) array[i];
			}
		}
		return len;
	}
}
