/*
 * Builds a triangle mesh from a grid of height samples laid out over x and z. Changes to the grid
 * fields only set dirty, and computeBounds rebuilds the mesh lazily. rebuild runs allocateArrays,
 * computeCoordinates, computeGridTexCoords and computeIndices in that order. allocateArrays reuses
 * arrays whose lengths still fit and leaves flags that tell the later steps which arrays need
 * rewriting.
 */
package sylalin.core;

/**
 * ElevationGrid
 *
 * @exclude
 */

public
class ElevationGrid
		extends IndexedFaceSet
		implements FieldObserver {

	/**
	 * An empty default, so an unset height fails the length check in computeBounds for any grid of
	 * at least 2 by 2.
	 */
	public final float[] defaultHeight = new float[0];
	public final FloatArrayField height =
		new FloatArrayField(this, "height", 0,
							defaultHeight);
	public final IntField xDimension =
		new IntField(this, "xDimension", 0, 0);
	public final FloatField xSpacing =
		new FloatField(this, "xSpacing", 0, 1.0f);
	public final IntField zDimension =
		new IntField(this, "zDimension", 0, 0);
	public final FloatField zSpacing =
		new FloatField(this, "zSpacing", 0, 1.0f);

	/**
	 * Starts true so the first computeBounds builds the mesh.
	 */
	protected boolean dirty = true;

	/**
	 * Sizes from the last allocateArrays. A 3 by 4 grid gives 12 vertices, 6 quads, 12 triangles
	 * and 48 index entries.
	 */
	int vertexCount = 0;
	int quadCount = 0;
	int triangleCount = 0;
	int coordIndexCount = 0;

	Coordinate coordNode;
	float[] pointArray = null;
	int[] coordIndexArray = null;

	TextureCoordinate texCoordNode;
	float[] texPointArray = null;

	int[] colorIndexArray = null;

	boolean coordIndexChanged = false;
	boolean texPointsAllocated = false;
	boolean colorIndexChanged = false;

	/** xDimension of the last build, 0 before the first; with the counts unchanged, a new one
	 * means a new layout. */
	int builtXDimension = 0;

	/**
	 * Reuses existing arrays when their lengths already fit. Fresh arrays, or a new grid layout of
	 * the same counts (3 by 4 becoming 4 by 3), set coordIndexChanged and texPointsAllocated, which
	 * the later rebuild steps check.
	 */
	protected void allocateArrays() {
		boolean relaid = builtXDimension != 0 && builtXDimension != xDimension.getValue();
		builtXDimension = xDimension.getValue();

		vertexCount = xDimension.getValue() * zDimension.getValue();

		// Coord node and point array
		coordNode = (Coordinate) coord.getValue();

		if (coordNode == null) {
			coordNode = new Coordinate();
			coordNode.setViewer(getViewer());
			coord.setValue(coordNode);
		}

		pointArray = coordNode.point.getValue();

		// A point array of the right length is kept, because computeCoordinates rewrites every
		// point on each rebuild.
		if (pointArray == null || pointArray.length != vertexCount * 3) {
			pointArray = new float[vertexCount * 3];
			coordNode.point.setValue(pointArray);
		}

		// CoordIndex array
		quadCount = (xDimension.getValue() - 1) * (zDimension.getValue() - 1);
		triangleCount = quadCount * 2;
		// Each triangle takes its three corner indices plus a -1 separator.
		coordIndexCount = triangleCount * 4;

		coordIndexArray = coordIndex.getValue();

		if (coordIndexArray == null || relaid
				|| coordIndexArray.length != coordIndexCount) {
			coordIndexArray = new int[coordIndexCount];
			coordIndex.setValue(coordIndexArray);
			coordIndexChanged = true;
		} else {
			coordIndexChanged = false;
		}

		// TextureCoord node and point array
		texCoordNode = (TextureCoordinate) texCoord.getValue();

		if (texCoordNode == null) {
			texCoordNode = new TextureCoordinate();
			texCoordNode.setViewer(getViewer());
			texCoord.setValue(texCoordNode);
		}

		texPointArray = texCoordNode.point.getValue();

		if (texPointArray == null || relaid || texPointArray.length != vertexCount * 2) {
			texPointArray = new float[vertexCount * 2];
			texCoordNode.point.setValue(texPointArray);
			texPointsAllocated = true;
		} else {
			texPointsAllocated = false;
		}

		// TextureCoordIndex array cleared
		if (texCoordIndex.getValue() != null) {
			texCoordIndex.setValue(null);
		}

		// Color index and index array

		Color colorNode =
			(Color) color.getValue();

		// Per-face colours get one index per triangle, which needs colorPerVertex off and at least
		// quadCount colours. Otherwise any non-empty colorIndex is replaced with an empty one.
		if (colorNode != null && colorNode.color.getValue() != null
				&& !colorPerVertex.getValue()
				&& colorNode.color.getValue().length >= quadCount) {

			colorIndexArray = new int[triangleCount];
			colorIndex.setValue(colorIndexArray);
			colorIndexChanged = true;
		} else {
			if (colorIndex.getValue() != null
					&& (colorIndex.getValue().length > 0)) {
				int[] emptyIndex = new int[0];
				colorIndex.setValue(emptyIndex);
			}

			colorIndexChanged = false;
		}
	}

	public
	ElevationGrid() {
		super();

		// Each of these changes only marks the mesh dirty.
		height.addFieldObserver(this, null);
		xDimension.addFieldObserver(this, null);
		xSpacing.addFieldObserver(this, null);
		zDimension.addFieldObserver(this, null);
		zSpacing.addFieldObserver(this, null);
	}

	public
	void onFieldChange(Field f, Object fieldRefObject) {

		// Any grid input, the color or texCoord node, the colour node's colour list, or the
		// texture coordinate node's point list marks the mesh dirty. Every change is still passed
		// on to the superclass.
		if (f == height || f == xDimension || f == xSpacing
				|| f == zDimension || f == zSpacing || f == color
				|| f == texCoord) {
			dirty = true;
		} else if (color.getValue() != null) {
			if (f == ((Color) color.getValue()).color) {
				dirty = true;
			}

		}
		if (texCoord.getValue() != null) {
			if (f == ((TextureCoordinate) texCoord.getValue()).point) {
				dirty = true;
			}
		}

		super.onFieldChange(f, fieldRefObject);
	}

	protected
	void computeCoordinates() {

		int i = 0, numTiles;

		float[] heights = height.getValue();

		for (int z = 0; z < zDimension.getValue(); z++) {
			final float zPos = zSpacing.getValue() * z;
			// Heights are row-major by z, so sample (x, z) is heights[z * xDimension + x]. In a
			// 4-wide grid, (1, 2) reads heights[9].
			numTiles = z * xDimension.getValue();
			for (int x = 0; x < xDimension.getValue(); x++) {
				pointArray[i++] = xSpacing.getValue() * x;
				pointArray[i++] = heights[numTiles + x];
				pointArray[i++] = zPos;
			}
		}

		coordNode.point.setValue(pointArray);
	}

	protected
	void computeBounds(ShoutRenderer rc) {

		if (dirty) {
			// Fewer than 2 samples on either axis gives no quads, and fewer heights than samples no
			// points, so the geometry is cleared. dirty stays set so a later valid size rebuilds.
			if (xDimension.getValue() < 2 || zDimension.getValue() < 2
					|| height.getValue().length < xDimension.getValue() * zDimension.getValue()) {
				coord.setValue(null);
				coordIndex.setValue(null);
				return;
			}

			rebuild();
			dirty = false;
		}

		super.computeBounds(rc);
	}

	protected
	void finalize()
	throws Throwable {

		height.removeFieldObserver(this);
		xDimension.removeFieldObserver(this);
		xSpacing.removeFieldObserver(this);
		zDimension.removeFieldObserver(this);
		zSpacing.removeFieldObserver(this);

		super.finalize();
	}

	protected
	void computeGridTexCoords() {
		// Only runs when allocateArrays had to allocate a new texPointArray or the layout changed.
		if (!texPointsAllocated) {
			return;
		}

		int i = 0, numTiles;

		// computeBounds only rebuilds grids of at least 2 by 2, so each divisor is at least 1.
		// With xDimension 5, dx is 0.25, and u runs 0, 0.25, up to 1.
		float dx = 1.0f / (xDimension.getValue() - 1);
		float dz = 1.0f / (zDimension.getValue() - 1);

		for (int z = 0; z < zDimension.getValue(); z++) {
			float v = dz * z;
			numTiles = z * xDimension.getValue();
			for (int x = 0; x < xDimension.getValue(); x++) {
				texPointArray[i++] = dx * x;
				texPointArray[i++] = v;
			}
		}

		texCoordNode.point.setValue(texPointArray);
	}

	protected
	void rebuild() {
		// allocateArrays must come first, because it sets the arrays and the three flags that the
		// later steps read.
		allocateArrays();
		computeCoordinates();
		computeGridTexCoords();
		computeIndices();
	}

	protected
	void computeIndices() {

		int i = 0;

		// Indices depend only on the dimensions, so a reused array keeps its old indices.
		if (coordIndexChanged) {
			for (int z = 0; z < zDimension.getValue() - 1; z++) {

				// Here b is a quad's first vertex, a is the next one in the row, c is the same x
				// one z row later, and d is c's neighbour. In a 3-wide grid the first quad gives
				// triangles (0,3,1) and (1,3,4).
				int xb = z * xDimension.getValue();
				int xa = xb + 1;
				int xc = xb + xDimension.getValue();
				int xd = xc + 1;

				for (int x = 0; x < xDimension.getValue() - 1; x++) {
					coordIndexArray[i++] = xb;
					coordIndexArray[i++] = xc;
					coordIndexArray[i++] = xa;
					coordIndexArray[i++] = -1;
					coordIndexArray[i++] = xa;
					coordIndexArray[i++] = xc;
					coordIndexArray[i++] = xd;
					coordIndexArray[i++] = -1;

					// The next z row recomputes b from z * xDimension, which skips the last
					// column, since it starts no quad.
					xa++;
					xb++;
					xc++;
					xd++;
				}
			}

			coordIndex.setValue(coordIndexArray);
		}

		if (colorIndexChanged) {
			i = 0;
			// Both triangles of quad n use colour n.
			for (int n = 0; n < quadCount; n++) {
				colorIndexArray[i++] = n;
				colorIndexArray[i++] = n;
			}

			colorIndex.setValue(colorIndexArray);
		}
	}

}
