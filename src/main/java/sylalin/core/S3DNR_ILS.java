package sylalin.core;

import sylalin.core.awt.S3DRenderDevice;

/**
 * Indexed line set renderer.
 * Segments are clipped against the near plane and the four side planes
 * in camera space, then the visible portions are projected.
 */
class S3DNR_ILS extends LineSetRenderer {

	S3DRenderDevice renderDevice;

	/** State id of the processor to render lines with depth */
	private int programId = -1;
	/** State id of the processor to render lines with color */
	private int colorAttributeId;
	/** Depth limits taken from the render device */
	private float nearPlane;
	private float farPlane;
	/** Current line set to render */
	private IndexedFloatArray geometry;
	/** Rendering flags */
	private int flags;
	/** Array with all transformed coordinates */
	private float[] screenCoords;
	/** Array with the vertex indices of all lines */
	private int[] lineIndices;
	/** Array with one color per line */
	private float[] vertexColors;
	/** Array with one color per line index */
	private float[] vertexNormals;
	/** Array with the visible state of every vertex */
	private boolean[] visibleFlags;
	/** Array with all indices for the clipped sub lines */
	private int[] clipIndexBuffer = new int[0];
	/** Number of indices in this Buffer */
	private int clipCount = 0;
	/** Growth step used on each clipped line processing */
	private int growStep = 1;
	/** Growth step used on each clipped line processing */
	private int lineCapacityStep = 5;
	/** Growth step used on each clipped line processing */
	private int vertexCapacityStep = 5;
	/** Growth step used on each clipped line processing */
	private int indexCapacityStep = 10;
	/** Number of vertices in use */
	private int vertexCount = 0;
	/** Number of lines in use */
	private int lineCount = 0;
	/** Number of line indices in use */
	private int indexCount = 0;
	/** Temporal flag to check visibility for the 2 segment vertices */
	private final boolean[] insideFlags = new boolean[2];
	/** Points to the start index of the line to clip */
	private int currentLine = 0;
	/** Points to the indices for the current clipping line */
	private final int[] currentEnds = new int[3];
	/** Distance from vertex to plane */
	private final float[] signedDistances = new float[2];

	/**
	 * The plane ids must stay consecutive, with PLANE_DONE last. clipSegment moves on with planeId
	 * + 1 and accepts the segment once it reaches PLANE_DONE.
	 */
	private static final int PLANE_NEAR = 1;
	private static final int PLANE_LEFT = 2;
	private static final int PLANE_BOTTOM = 3;
	private static final int PLANE_RIGHT = 4;
	private static final int PLANE_TOP = 5;
	private static final int PLANE_DONE = 6;

	/**
	 * Transforms the values of the buffer with the camera matrix
	 */
	private final void drawBuffer(ValueArray bufferArray) {
		int count = bufferArray.count;
		if (count < 1) {
			return;
		}
		// Adjust array coordinates
		if (bufferArray.vertices == null || bufferArray.vertices.length < (count << 2)) {
			bufferArray.vertices = new float[count << 2];
		}
		renderDevice.transformPoints(context.getCameraMatrix(), bufferArray.values, bufferArray.vertices, count);
	}

	/**
	 * Check visibility over each plane
	 * 
	 * @param indexIn
	 *            The segment to check
	 */
	private final void clipLine(int indexIn) {
		// Each line owns two entries in lineIndices, so line 5 starts at entry 10.
		currentLine = indexIn << 1;
		// Shifting a vertex index by two gives its offset into screenCoords, which holds x, y, z,
		// w per vertex. Vertex 7 starts at 28 and its z is at 30.
		currentEnds[0] = lineIndices[currentLine ] << 2; // offset for vertex indices
		currentEnds[1] = lineIndices[currentLine + 1] << 2; // offset for vertex indices
		insideFlags[0] = ( screenCoords[currentEnds[0] + 2] < farPlane); 
		insideFlags[1] = ( screenCoords[currentEnds[1] + 2] < farPlane);
		if ( ( insideFlags [ 0 ] ? 1 : 0 ) + ( insideFlags[ 1 ] ? 1 : 0 ) == 2) {
			// Both ends are beyond the depth limit, so the segment is dropped
			return;
		}
		// Planes are tested in id order by recursion, starting with the near plane.
		clipSegment(indexIn, PLANE_NEAR);
	}

	private final void clipSegment(int indexIn, int planeId) {
		if (planeId == PLANE_DONE) {
			// We are done, just accept this clipped segment
			if (clipIndexBuffer.length <= clipCount) {
				int[] newLines = new int[clipCount + growStep];
				System.arraycopy(clipIndexBuffer, 0, newLines, 0, clipIndexBuffer.length);
				clipIndexBuffer = newLines;
			}
			clipIndexBuffer[clipCount++] = indexIn;
			return;
		}
		int toIn; // Index to the kept vertex
		int toOut; // Index to the cut vertex
		int offsetCurrentSegment;

		// Both ends get a signed distance to the current plane. An end is flagged when that
		// distance is below -1e-06 for a side plane, or below 1e-05 for the near plane, where the
		// distance is nearPlane minus z.
		int i = 0;
		do {
			switch (planeId) {
			case PLANE_RIGHT:
				signedDistances[i] = -context.cosHorizontal * screenCoords[currentEnds[i]] - context.sinHorizontal * screenCoords[currentEnds[i] + 2];
				insideFlags[i] = (signedDistances[i] < -1e-06F);
				break;
			case PLANE_TOP:
				signedDistances[i] = -context.cosVertical * screenCoords[currentEnds[i] + 1] - context.sinVertical * screenCoords[currentEnds[i] + 2];
				insideFlags[i] = (signedDistances[i] < -1e-06F);
				break;
			case PLANE_LEFT:
				signedDistances[i] = context.cosHorizontal * screenCoords[currentEnds[i]] - context.sinHorizontal * screenCoords[currentEnds[i] + 2];
				insideFlags[i] = (signedDistances[i] < -1e-06F);
				break;
			case PLANE_BOTTOM:
				signedDistances[i] = context.cosVertical * screenCoords[currentEnds[i] + 1] - context.sinVertical * screenCoords[currentEnds[i] + 2];
				insideFlags[i] = (signedDistances[i] < -1e-06F);
				break;
			case PLANE_NEAR: // Near the near plane
				signedDistances[i] = nearPlane - screenCoords[currentEnds[i] + 2];
				insideFlags[i] = (signedDistances[i] < 1e-05F);
				break;
			}
			// NaN is the only value not equal to itself, and such a segment never reaches the clip
			// buffer.
			if (signedDistances[i] != signedDistances[i]) {
				// our distance is NaN, no error
				return;
			}
		} while (++i < 2);

		int numInside = (insideFlags[0] ? 1 : 0) + (insideFlags[1] ? 1 : 0);
		if (numInside == 0) {
			// Neither end is cut by this plane, continue with the next one
			clipSegment(indexIn, planeId + 1);
			return;
		} else if (numInside == 2) {
			// Both ends are cut away by this plane, drop the segment
			return;
		}
		// toIn is the unflagged end that survives; toOut is the flagged end, which is replaced by
		// the intersection point.
		if (insideFlags[0]) {
			toIn = 1;
			toOut = 0;
		} else { 
			toIn = 0;
			toOut = 1;
		}
		// expand the arrays in needed
		int planeIndex = 6 - planeId; 
		int lineIndex = planeIndex;
		int indexIndex = planeIndex << 1;
		int newLines = lineCount + lineIndex;
		int newIndices = indexCount + indexIndex;
		int newVertices = vertexCount + planeIndex;

		// Grown arrays are stored back into geometry as well as into the fields, so the device
		// later reads the enlarged ones.
		if (lineIndices.length <= newIndices) {
			int[] indices = new int[indexCount + indexCapacityStep];
			System.arraycopy(lineIndices, 0, indices, 0, lineIndices.length);
			geometry.indices = indices;
			lineIndices = indices;
		}
		// Normals are held per line index and colors per line. Colors are only grown when the
		// normal branch is not taken.
		if ((vertexNormals != null) && (vertexNormals.length <= (newIndices * 3))) {
			float[] normals = new float[(indexCount + indexCapacityStep) * 3]; 
			System.arraycopy(vertexNormals, 0, normals, 0, vertexNormals.length);
			geometry.scratch = normals;
			vertexNormals = normals;
		} else if ((vertexColors != null) && (vertexColors.length <= (newLines * 3))) {
			// Colors given per line
			float[] colors = new float[(lineCount + lineCapacityStep) * 3];
			System.arraycopy(vertexColors, 0, colors, 0, vertexColors.length);
			geometry.weights = colors;
			vertexColors = colors;
		}
		if (screenCoords.length <= (newVertices << 2)) {
			float[] coords = new float[(vertexCount + vertexCapacityStep) << 2];
			System.arraycopy(screenCoords, 0, coords, 0, screenCoords.length);
			geometry.vertices = coords;
			screenCoords = coords;
		}
		if (visibleFlags.length <= (newVertices)) {
			boolean[] visibles = new boolean[vertexCount + vertexCapacityStep];
			System.arraycopy(visibleFlags, 0, visibles, 0, visibleFlags.length);
			geometry.selected = visibles;
			visibleFlags = visibles;
		}

		int endIn = currentLine + toIn;
		int endOut = currentLine + toOut;

		int vi0 = lineIndices[endIn];
		int vi1 = lineIndices[endOut]; // Indices to out vertex

		// Get the new line, and update the index
		int newSegment = lineCount++;

		// The new line's first index is the kept vertex and its second is the new intersection
		// vertex.
		int lineIdx1 = newSegment << 1;
		int lineIdx0 = lineIdx1 + 1;
		indexCount += 2;
		// Split the line
		int vNew = vertexCount++;

		// Mark the new vertex as not visible
		visibleFlags[vNew] = false;
		// Connect the kept vertex to the new one
		lineIndices[lineIdx1] = vi0;
		lineIndices[lineIdx0] = vNew;

		// t runs from the cut end (0) to the kept end (1). With distance -2 at the cut end and 3
		// at the kept end, delta is 5 and t is 0.4, which puts the new vertex at distance 0.
		float segmentT = intersectionT(context, planeId, screenCoords, vi1, signedDistances[toOut], vi0, signedDistances[toIn]);
		lerpVertex(screenCoords, vi1, vi0, vNew, segmentT);

		if (vertexNormals != null) {
			// The kept end's normal entry is copied as is, and the new end's entry is interpolated
			// with the same t as the position.
			System.arraycopy(vertexNormals, (endIn * 3), vertexNormals, (lineIdx1 * 3), 3);
			lerpColor(vertexNormals, endOut, endIn, lineIdx0, segmentT);
		} else if (vertexColors != null) {
			// Copy the color of the split line
			System.arraycopy(vertexColors, (indexIn * 3), vertexColors, (newSegment * 3), 3);
		} // else fixed color and if we splitted the line, the color is the
		// same
		// Check the new segment against the remaining planes
		currentLine = lineIdx1;
		offsetCurrentSegment = currentEnds[toIn];
		currentEnds[0] = offsetCurrentSegment;
		currentEnds[1] = vNew << 2;
		clipSegment(newSegment, planeId + 1);
	}

	/**
	 * Solves the parametric line equation against the given plane
	 */
	private final float intersectionT(ShoutRenderer context, int planeId, float[] coords, int lineIndexIn, float distanceIn, int lineIndexOut, float distanceOut) {
		float result = 1f; // In case the intersection is not possible, just
		// return end of segment
		float delta = 1.0f;
		// Distance is linear in the coordinates, so delta is the change in distance from the cut
		// end to the kept end. For the near plane that is -dz, because the distance is nearPlane
		// minus z.
		lineIndexIn <<= 2;
		lineIndexOut <<= 2;
		int offIn = lineIndexIn ;
		int offOut = lineIndexOut ;
		float dx = coords[offOut] - coords[offIn];
		offIn++;
		offOut++;
		float dy = coords[offOut] - coords[offIn];
		offIn++;
		offOut++;
		float dz = coords[offOut] - coords[offIn];

		switch (planeId) {
		case PLANE_RIGHT:
			delta = -context.cosHorizontal * dx - context.sinHorizontal * dz;
			break;
		case PLANE_TOP:
			delta = -context.cosVertical * dy - context.sinVertical * dz;
			break;
		case PLANE_LEFT:
			delta = context.cosHorizontal * dx - context.sinHorizontal * dz;
			break;
		case PLANE_BOTTOM:
			delta = context.cosVertical * dy - context.sinVertical * dz;
			break;
		case PLANE_NEAR:
			// Do the intersection with the near plane
			delta = -dz;
			break;
		}
		
		// A nearly parallel segment returns 1, which places the new vertex on the kept end.
		if ((delta > -1e-06F) && (delta < 1e-06F)) {
			return 1f;
		}
		
		result = -(distanceIn / delta);

		return result;
	}

	/**
	 * Interpolates the four coordinates of the new vertex
	 */
	private final void lerpVertex(float[] lineCoords, int indexIn, int indexOut, int vNew, float tValue) {
		
		// Vertex indices become offsets into four-float records, and w is interpolated along with
		// x, y and z.
		indexIn <<= 2;
		indexOut <<= 2;
		vNew <<= 2;
		
		int offIn = indexIn;
		float x0 = lineCoords[offIn];
		offIn++;
		float y0 = lineCoords[offIn];
		offIn++;
		float z0 = lineCoords[offIn];
		offIn++;
		float w0 = lineCoords[offIn];
		int offOut = indexOut;
		float x1 = lineCoords[offOut];
		offOut++;
		float y1 = lineCoords[offOut];
		offOut++;
		float z1 = lineCoords[offOut];
		offOut++;
		float w1 = lineCoords[offOut];
		lineCoords[vNew] = x0 + tValue * (x1 - x0);
		vNew++;
		lineCoords[vNew] = y0 + tValue * (y1 - y0);
		vNew++;
		lineCoords[vNew] = z0 + tValue * (z1 - z0);
		vNew++;
		lineCoords[vNew] = w0 + tValue * (w1 - w0);
	}

	/**
	 * Interpolates the three color components of the new entry
	 */
	private final void lerpColor(float[] lineColors, int indexIn, int indexOut, int index1, float tValue) {
		indexIn *= 3;
		indexOut *= 3;
		index1 *= 3;
		// Interpolate colors
		float r = lineColors[indexIn++];
		float g = lineColors[indexIn++];
		float b = lineColors[indexIn];
		float r2 = lineColors[indexOut++];
		float g2 = lineColors[indexOut++];
		float b2 = lineColors[indexOut];
		// Equal components are copied unchanged
		lineColors[index1++] = (r == r2) ? r : (r + tValue * (r2 - r));
		lineColors[index1++] = (g == g2) ? g : (g + tValue * (g2 - g));
		lineColors[index1] = (b == b2) ? b : (b + tValue * (b2 - b));
	}

	/**
	 * Returns the id of the renderer family
	 */
	public final String getName() {
		return "S3D";
	}

	/**
	 * render a line set
	 * 
	 * @param object
	 *            the line set to render
	 */
	public void apply(Node object) {
		IndexedLineSet node = (IndexedLineSet) object;
		int flags = 0;

		// Register line processor with depth
		if (programId == -1) {
			sylalin.core.awt.ProcessorRegistry registry = new sylalin.core.awt.ProcessorRegistry();
			registry.setDevice(scene);
			colorAttributeId = registry.addProcessor("sylalin.core.awt.s3d.S3D" + "LineSet_Color");
			programId = renderDevice.addEffect(registry);
		}

		node.updateGeometryData();
		IndexedFloatArray geometry = (IndexedFloatArray) node.geometryData;
		// geometry.offset is the line count, and an empty set draws nothing.
		if (geometry.offset == 0) {
			return;
		}

		this.updateFlags(node);
		Shape clip = context.getClipShape();
		Appearance appearance = ((clip.appearance != null) && (clip.appearance.value != null) && (clip.appearance.value.length >= 1)
		        && (clip.appearance.value[0] instanceof Appearance)) ? (Appearance) (clip.appearance.value[0]) : null;
		if (appearance != null) {
			// init material
			scene.setMaterial((Material) appearance.material.value, false, false);
		} else {
			scene.setMaterial(null, false, false);
		}
		// Change the line width
		if (node.lineWidth.value > 0.f) {
			geometry.scale = node.lineWidth.value;
		} else {
			geometry.scale = 1f;
		}
		drawBuffer(geometry);
		// render
		if (context.rendered) {
			geometry.syncSelection();
			renderLines(programId, colorAttributeId, geometry, flags);
		} else {
			renderDevice.projectPoints(geometry.vertices, geometry.vertices, geometry.count);
			renderDevice.drawPrimitive(programId, colorAttributeId, geometry, flags, null);
		}
	}

	/**
	 * Keeps a reference to the renderer context
	 * 
	 * @param context
	 *            the current context
	 */
	public void setContext(ShoutRenderer context) {
		super.setContext(context);
		// The device must be an S3DRenderDevice, or the cast throws ClassCastException.
		renderDevice = (S3DRenderDevice) context.getDevice();
	}

	private final void renderLines(int programIdIn, int fragmentIdIn, IndexedFloatArray geometryIn, int flagsIn) {
		nearPlane = renderDevice.getNearPlane();
		farPlane = renderDevice.getFarPlane();

		geometry = geometryIn;
		flags = flagsIn;

		int lines = geometry.offset;
		screenCoords = geometry.vertices;
		lineIndices = geometry.indices;

		vertexColors = geometry.weights;
		vertexNormals = geometry.scratch;
		visibleFlags = geometry.selected;
		vertexCount = geometry.count;
		lineCount = lines;
		indexCount = geometry.stride;

		// Growth steps scale with the line count. 250 lines give a step of 25 for the clip buffer,
		// 125 for lines and vertices and 250 for indices; fewer than 10 lines give 1.
		growStep = lines / 10;
		if (growStep <= 0) {
			growStep = 1;
		}
		lineCapacityStep = growStep * 5;
		vertexCapacityStep = growStep * 5;
		indexCapacityStep = growStep * 10;

		if (clipIndexBuffer.length < lines) {
			clipIndexBuffer = new int[lines];
		}
		clipCount = 0;
		// Only the original lines are looped over. Pieces appended while clipping are handled by
		// the recursion inside clipLine.
		for (int i = 0; i < lines; i++) {
			clipLine(i);
		}
		// Clipped lines are projected and drawn only when at least one survived.
		if (clipCount > 0) {
			renderDevice.projectIndexedTriangles(geometry, clipIndexBuffer, clipCount);
			renderDevice.drawIndexed(programIdIn, fragmentIdIn, geometry, clipIndexBuffer, clipCount, flagsIn, null);
		}
	}
}
