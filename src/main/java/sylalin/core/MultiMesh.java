package sylalin.core;

public class MultiMesh extends Mesh {
    // geometry
    public final IntArrayField
	smoothingIndex = new IntArrayField(this, "smoothingIndex", 20, new int[0]);

    public final BooleanField
	defaultFlatShaded = new BooleanField(this, "defaultFlatShaded", 0, true);

    public final IntArrayField
	appearanceIndex = new IntArrayField(this, "appearanceIndex", 20, new int[0]);

    public final NodeArrayField
	textureMappings = new NodeArrayField(this, "textureMappings", 36, new Node[0]);

    public final IntArrayField
	edgeVisibleIndex = new IntArrayField(this, "edgeVisibleIndex", 20, new int[0]);

    // generated
    int[][] smoothGroups = null;
    boolean smoothingDirty;

    // references
    private RenderBase rbase = null;

    // submeshes
    private int[] vertexAppearance = new int[0];
    int appearanceCount = 0;
    int[][] appearanceVertices = new int[0][0];
    int[] appearanceVertexCounts = new int[0];

    /**
     * Scales the three floats at offset to unit length in place and returns their length before
     * scaling.
     */
    private final float normalizeVector3(float[] V, int offset) {
	float length = 0;
	float scale = 1;

	{
	    float x = V[offset++];
	    float y = V[offset++];
	    float z = V[offset];

	    // already normal?
	    length = x * x + y * y + z * z;
	    
	    // A squared length of exactly 1 is taken as already unit: 1 is returned and the vector is
	    // left untouched.
	    if (length == 1) {
		return 1;
	    } else if (length > 0) { 
		length = (float) Math.sqrt(length);
		scale = 1 / length;
	    } else {
		// A zero vector stays zero and 0 is returned.
		length = 0;
		scale = 0;
	    }
	}

	//
	V[offset--] *= scale;
	V[offset--] *= scale;
	V[offset] *= scale;

	return length;
    }

    public MultiMesh() {
	//
	geometryData = new TriangleArray();

	// field map
	smoothingIndex.addFieldObserver(this, null); 
	defaultFlatShaded.addFieldObserver(this, null);
	appearanceIndex.addFieldObserver(this, null);
	textureMappings.addFieldObserver(this, null);
	edgeVisibleIndex.addFieldObserver(this, null);
    }

    /**
     * Gives each of the vertexCount2 entries an appearance from appearanceIndex and rebuilds the
     * per-appearance lists.
     */
    protected void buildAppearanceTables() {
	TriangleArray triangles = (TriangleArray) geometryData;
	int vertexCount = triangles.triangleCount;

	// initialize appearance table
	if (vertexAppearance.length < vertexCount) {
	    vertexAppearance = new int[vertexCount];
	}

	// populate table
	int maxAppearanceIndex = 0;

	// Unless appearanceIndex has exactly one entry per polygon, every entry falls back to
	// appearance 0.
	if (appearanceIndex.value == null ||
	    appearanceIndex.value.length != polygonCount) {
	    
	    for (int i = 0; i < vertexCount; i++) {
		vertexAppearance[i] = 0;
	    }
	} else {
	    int[] appearanceIndices = appearanceIndex.value;
	    int previous = -1;
	    int appearance = -1;

	    for (int i = 0; i < vertexCount; i++) {
	        // Each change of polygonOwner moves to the next appearanceIndex entry, so the n-th run
	        // of equal owners takes entry n.
	        if (previous != polygonOwner[i]) {
	            previous = polygonOwner[i];
	            appearance++;
	        }
		
		vertexAppearance[i] = appearanceIndices[appearance];
		
		// Only the maximum is kept: appearanceIndex {2, 0} gives appearanceCount 3, with list 1
		// left empty. Negative entries are stored but skipped when the lists are filled.
		if (vertexAppearance[i] > maxAppearanceIndex) {
		    maxAppearanceIndex = vertexAppearance[i];
		}
	    }
	}

	//
	int appearanceCountNew = maxAppearanceIndex + 1;

	// The arrays are replaced only when the count changes; the new rows start empty and are grown
	// below.
	if (appearanceCount != appearanceCountNew) {
	    appearanceCount = appearanceCountNew;
	    appearanceVertexCounts = new int[appearanceCount];
	    appearanceVertices = new int[appearanceCount][0];
	}

	// Counts restart at zero on every call, and each row grows to vertexCount so one appearance
	// can hold every entry.
	for (int a = 0; a < appearanceCount; a++) {
	    appearanceVertexCounts[a] = 0;
	    if (appearanceVertices[a].length < vertexCount) {
		appearanceVertices[a] = new int[vertexCount];
	    }
	}

	// set up appearance tables
	fillAppearanceTables();
    }

    /**
     * Handles changes to the field map.
     * @param source The source <CODE>Field</CODE> for the change.  Note: The
     *            source may not be a node field of this object.
     * @param changedObject The Object that has changed.
     */
    public void onFieldChange(Field source, Object changedObject) {
	super.onFieldChange(source, changedObject);
	
	// Smoothing changes invalidate groups and normals, appearance changes rebuild the lists, and
	// textureMappings reaches only the superclass.
	if (source == smoothingIndex || source == defaultFlatShaded) {
	    smoothingDirty = true;
	    normalsInvalid = true;
	} else if (source == appearanceIndex) {
	    needsRebuild = true;
	} else if (source == edgeVisibleIndex) {
	    needsRecompute = true;
	}
    }

    protected int updateGeometryData() {
	int invalidations = super.updateGeometryData();
	TriangleArray triangles = (TriangleArray) geometryData;

	// indices changed
	if ((invalidations & 1) != 0) {
	    smoothingDirty = true;
	}

	// structure changed
	if ((invalidations & 2) != 0) {
	    // A structure change also invalidates the appearance lists, which are indexed per
	    // vertexCount2 entry.
	    smoothingDirty = true;
	    needsRebuild = true;
	}

	return invalidations;
    }

    /**
     * Returns the dot product of two vectors.
     * @param A The first vector.
     * @param offsetA The offset of the first vector within <CODE>A</CODE>.
     * @param B The second vector.
     * @param offsetB The offset of the second vector within <CODE>B</CODE>.
     */
    private final float dotVector3(float[] A, int offsetA,
				   float[] B, int offsetB) {
	return
	    A[offsetA++] * B[offsetB++] +
	    A[offsetA++] * B[offsetB++] +
	    A[offsetA] * B[offsetB];
    }

    /**
     * Splits smoothingIndex into one group list per polygon, with -1 ending each list, and stores
     * it for every vertexCount2 entry of that polygon. Returns false, leaving smoothGroups null,
     * when nothing usable is given.
     */
    protected boolean buildSmoothGroups() {
	// validate
	if (smoothingIndex == null || smoothingIndex.value == null
	    || smoothingIndex.value.length < 1) {
	    smoothGroups = null;
	    return false; // ok to do nothing later
	}

	int[] indices = smoothingIndex.value;
	int length = indices.length;

	{
	    // Each -1 ends a list and the last entry ends the final one: {1, 2, -1, 3} counts 2. Fewer
	    // lists than polygons disables groups.
	    int groupCount = 0;
	    int lastIndex = length - 1;
	    for (int i = 0; i < length; i++) {
		if (indices[i] == -1 || i == lastIndex) {
		    groupCount++;
		}
	    }
	    if (groupCount < polygonCount) {
		smoothGroups = null;
		return false;
	    }
	}

	// initialize
	TriangleArray triangles = (TriangleArray) geometryData;
	int vertexCount = triangles.triangleCount;

	// The array only grows; slots past vertexCount are not cleared.
	if (smoothGroups == null || smoothGroups.length < vertexCount) {
	    smoothGroups = new int[vertexCount][];
	}

	//
	int i = 0;
	int p = 0;
	int lastIndex = vertexCount - 1;

	while (i < vertexCount) {
	    //
	    int[] group = null;

	    // group?
	    if (indices[p] != -1) {
		// find end
		int j = p;
		int k = 0;

		while (true) {
		    // found?
		    if (j >= length || indices[j] == -1) {
			break;
		    }

		    //
		    k++;
		    j++;
		}

		//
		group = new int[k];

		// fill and advance
		for (int m = 0; m < k; m++) {
		    group[m] = indices[p++];
		}
	    }

	    // An empty list, a -1 at p, stores null, which matches no group in isValid. Following
	    // entries of the polygon get the same array object.
	    smoothGroups[i++] = group;

	    // following triangles of the same polygon share the group
	    while (true) {
		if (i > lastIndex) {
		    break;
		} else if (polygonOwner[i - 1] != polygonOwner[i]) {
		    break;
		}

		// append same
		smoothGroups[i++] = group;
	    }

	    // skip the -1 separator
	    p++;
	}

	return true;
    }

    protected void update(ShoutRenderer renderer) {
	if (renderer == null) {
	    return;
	}

	// get context
	String name = renderer.getDevice().getName();

	// choose implementation
	if (rbase == null || rbase.getName() != name) {
	    // A device type name X loads the class sylalin.core.XNR_MultiMesh.
	    String className = "sylalin.core." + name + "NR_MultiMesh";
	    rbase = RenderBase.create(className);

	    // If creation fails rbase stays null and nothing is applied; the next call tries again.
	    if (rbase == null) {
		// instantiate error
		return;
	    }

	    // set context
	    rbase.setContext(renderer);
	}

	// apply representation
	rbase.apply(this);
    }

    /**
     * Finalizes resources.  Called by the garbage collector.
     * @exception Throwable An exception occurred during finalization.
     */
    protected void finalize() throws Throwable {
	// reset observers
	smoothingIndex.removeFieldObserver(this);
	defaultFlatShaded.removeFieldObserver(this);
	appearanceIndex.removeFieldObserver(this);
	textureMappings.removeFieldObserver(this);
	edgeVisibleIndex.removeFieldObserver(this);
	super.finalize();
    }

    protected boolean isPickable() {
	return false;
    }

    /**
      * Fills the per-appearance triangle lists from vertexAppearance.
      */
    private void fillAppearanceTables() {
	TriangleArray triangles = (TriangleArray) geometryData;
	int vertexCount = triangles.triangleCount;

	// Entries are listed in ascending order and a negative appearance leaves an entry out of every
	// list. Relies on the counts reset by buildAppearanceTables.
	for (int i = 0; i < vertexCount; i++) {
	    int appearance = vertexAppearance[i];
	    if (appearance >= 0) {
		appearanceVertices[appearance]
		    [appearanceVertexCounts[appearance]++] = i;
	    }
	}

	needsRebuild = false;
    }
		
    private final void addVector3(float[] A, int offsetA,
				  float[] B, int offsetB) {
	A[offsetA++] += B[offsetB++];
	A[offsetA++] += B[offsetB++];
	A[offsetA]   += B[offsetB];
    }

    /**
     * Builds per-corner normals in triangles.uvs, three floats per corner. Returns false when
     * there are none to build.
     */
    boolean isValid() {
	if (smoothingDirty) {
	    buildSmoothGroups();
	    // Cleared even when buildSmoothGroups fails, in which case smoothGroups is null.
	    smoothingDirty = false;
	}

	// initialize
	TriangleArray triangles = (TriangleArray) geometryData;

	int vertexCount = triangles.count;
	int vertexCount2 = triangles.triangleCount;
	int cornerCount = triangles.stride;
	int[] vertices = triangles.indices;
	float[] source = triangles.weights;

	if (vertexCount2 == 0) {
	    return false;
	}

	// without smoothing groups the mesh is either flat or fully smooth
	if (smoothGroups == null) {
	    // Flat shading drops the per-corner buffers altogether.
	    if (defaultFlatShaded.value) {
		facesDirty = false;
		triangles.uvs = null;
		triangles.texCoordsB = null;
		return false;
	    }
	    // facesDirty makes every pair of faces sharing a vertex smooth without reading any group.
	    facesDirty = true;
	}

	int size = 3 * cornerCount;

	// allocate
	float[] target = triangles.uvs;

	if (target == null || target.length < size) {
	    target = triangles.uvs = new float[size];
	}

	// start every corner with the normal of its face
	{
	    int s = 0;
	    int t = 0;

	    // source holds one normal per vertexCount2 entry, copied to its three corners: entry 2
	    // reads source[6..8] and fills target[18..26].
	    for (int i = 0; i < vertexCount2; i++) {
		System.arraycopy(source, s, target, t, 3);
		t += 3;
		System.arraycopy(source, s, target, t, 3);
		t += 3;
		System.arraycopy(source, s, target, t, 3);
		t += 3;
		s += 3;
	    }
	}

	// smooth normals
	for (int i = 0; i < vertexCount; i++) {
	    int[] sharedFaces = vertexFaces[i];

	    int sharedFacesLength =
		sharedFaces == null? 0 : sharedFaces.length;

	    //
	    if (sharedFacesLength > 1) {
		// examine normals in pairs
		for (int j = 0, limit = sharedFacesLength - 1; j < limit;
		     j++) {
		    // get first/base terms
		    int referencePolygonIndex = 3 * sharedFaces[j];
		    // 3 * face indexes both vertices and source; the corner is whichever of the three
		    // holds vertex i. Face 4 with i at vertices[13] gives corner 13, target offset 39.
		    int baseIndex = referencePolygonIndex + 
			(i == vertices[referencePolygonIndex]?
			 0 : 
			 i == vertices[referencePolygonIndex + 1]?
			 1 : 2);

		    // target normal for base vertex
		    int baseTargetIndex = 3 * baseIndex;

		    // check the remaining shared faces against the base face
		    for (int k = j + 1; k < sharedFacesLength; k++) {
			// Each pair j < k is visited once and each face's normal is added to the other's
			// corner, so both corners receive the sum.
			int otherPolygonIndex = 3 * sharedFaces[k];

			boolean smooth = facesDirty;

			// check manual smooth groups?
			if (!facesDirty) {
			    int[] baseGroup = smoothGroups[sharedFaces[j]];
			    int[] otherGroup = smoothGroups[sharedFaces[k]];

			    // smooth if both faces share any group
			    if (baseGroup != null && otherGroup != null) {
				for (int p = baseGroup.length - 1; 
				     !smooth && p >= 0;
				     p--) {
				    // search matching
				    for (int q = otherGroup.length - 1; 
					 !smooth && q >= 0;
					 q--) {
					smooth =
					    (baseGroup[p] == otherGroup[q]);
				    }
				}
			    }
			}

			if (!smooth) {
			    // next normal
			    continue;
			}

			// get second/matching term
			int matchIndex = otherPolygonIndex + 
			    (i == vertices[otherPolygonIndex]?
			     0 : 
			     i == vertices[otherPolygonIndex + 1]?
			     1 : 2);

			// target normal for other vertex
			int matchTargetIndex = 3 * matchIndex;
			    
			// add each face normal to the other's corner
			addVector3(target, baseTargetIndex,
				   source, otherPolygonIndex);

			addVector3(target, matchTargetIndex,
				   source, referencePolygonIndex);
		    }
		}
	    }
	}

	// normalize normal at each corner shared by several faces
	for (int c = 0, offset = 0; c < cornerCount; c++, offset += 3) {
	    // Corners of a vertex used by only one face keep the copied face normal; shared corners
	    // are rescaled to unit length.
	    if (vertexFaces[vertices[c]].length > 1) {
		normalizeVector3(target, offset);
	    }
	}

	return true;
    }
}
