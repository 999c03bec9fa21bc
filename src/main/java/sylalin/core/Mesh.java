package sylalin.core;

import sylalin.math.MatUtil;

/**
 * Triangulated mesh geometry that observes its own index fields. coordIndex and ccw changes mark
 * the topology dirty, and colorIndex and colorPerVertex mark colors dirty. The rebuild happens
 * later, in updateGeometryData.
 */
public abstract class Mesh extends Geometry implements FieldObserver {

  public final IntArrayField coordIndex = new IntArrayField(this, "coordIndex", 20, new int[0]);
  public final BooleanField ccw = new BooleanField(this, "ccw", 0, true);
  public final IntArrayField colorIndex = new IntArrayField(this, "colorIndex", 20, new int[0]);
  public final BooleanField colorPerVertex = new BooleanField(this, "colorPerVertex", 0, true);


  /** Topology */
  protected boolean facesDirty;
  protected boolean edgesDirty;
  protected boolean adjacencyDirty;
  protected boolean normalsDirty;
  protected boolean autoNormals = false;

  protected boolean topologyDirty, normalsInvalid, planesDirty, faceFlagged;
  protected boolean needsRebuild, needsRecompute = true;

  // Number of polygons and, per triangle, the polygon it belongs to
  int polygonCount = 0;
  int[] polygonOwner = new int[0];

  /** Flags for updateGeometryData */
  static final int    FLAG_NORMALS = 2,
                      FLAG_PLANES = 4,
                      FLAG_ADJACENCY = 8,
                      FLAG_COLORS = 16,
                      FLAG_TOPOLOGY = 32;


  /** Adjacency cache list */
  int[][] adjacency = null;
  int vertexFaces[][];

  public Mesh() {
    // The four observers added here are the same four that finalize removes.
    coordIndex.addFieldObserver(this, null);
    ccw.addFieldObserver(this, null);
    colorIndex.addFieldObserver(this, null);
    colorPerVertex.addFieldObserver(this, null);
  }

  /** See FieldObserver */
  @Override
  public void onFieldChange(Field field, Object oldValue) {
    super.onFieldChange(field, oldValue); // Call on parent
    if (field == coordIndex) { topologyDirty = true; }
    else if ((field == colorIndex) || (field == colorPerVertex)) { colorDirty = true; }
    else if (field == ccw) { topologyDirty = true; }
  }

  /* Adjacency support */
  protected void buildAdjacency() {
    int pIndex;
    // Precondition: every index lies in [0, vertexCount) and stride is at least 3*triangleCount, because
    // indices are used directly as array positions.
    TriangleArray pArray = (TriangleArray) geometryData;
    int vCount = pArray.count;
    if (vCount <= 0) return; // No vertices
    int triCount = pArray.triangleCount;
    int faceCount = pArray.stride;
    if ((triCount == 0) || (faceCount == 0)) return; // No triangles
    int[] faces = pArray.indices;
    if (faces == null) return; // No indices
    // Pass 1, collect face per vertex number (valence)
    int[] faceCounts = new int[vCount];
    int pFaceIndex = faceCount;
    while (--pFaceIndex >= 0) faceCounts[faces[pFaceIndex]]++;
    // The outer array is reused when it is long enough, but every row is reallocated below. There
    // is one row per index slot, not per triangle, holding the other faces of that slot's vertex.
    if ((adjacency == null) || (adjacency.length < faceCount)) adjacency = new int[faceCount][];
    pIndex = 0;
    // The body runs before the test, which is fine because faceCount was checked non-zero. Pass 2
    // relies on the same check for triCount.
    do {
      adjacency[pIndex] = new int[faceCounts[faces[pIndex]] - 1];
    } while (++pIndex < faceCount);

    // Pass 2, collect faces
    vertexFaces = new int[vCount][];
    // Per-vertex write cursor into vertexFaces. It ends equal to faceCounts when stride is
    // 3*triangleCount.
    int[] taken = new int[vCount]; // reset counters
    pFaceIndex = vCount;
    while (--pFaceIndex >= 0) vertexFaces[pFaceIndex] = new int[faceCounts[pFaceIndex]];
    // Collect faces
    pFaceIndex = 0;
    pIndex = 0;
    do {
      int p0 = faces[pFaceIndex++];
      int p1 = faces[pFaceIndex++];
      int p2 = faces[pFaceIndex++];
      vertexFaces[p0][taken[p0]++] = pIndex;
      vertexFaces[p1][taken[p1]++] = pIndex;
      vertexFaces[p2][taken[p2]++] = pIndex;
    } while (++pIndex < triCount);
    // Pass 3, build adjacency
    pIndex = 0;
    int i = 0;
    do {
      int vNumber = faces[i++];
      int[] veFaces = vertexFaces[vNumber];
      int totalVFaces = faceCounts[vNumber];
      // the slot's own face, three slots a face
      int face = pIndex / 3;
      int pos = 0;
      int pk = 0;
      // Valence is at least 1, since the vertex occurs at this slot, so veFaces[0] always exists.
      do {
        int face2 = veFaces[pk];
        if (face != face2) adjacency[pIndex][pos++] =face2;
      } while (++pk < totalVFaces);
      // The row now holds every face of the vertex except the slot's own.
      pIndex++;
    } while (i < faceCount);
  }

  /** Pre-processs. Returns flags to post-process. */
  @Override
  protected int updateGeometryData() {
    // Bit 1 of the parent's flags signals changed vertices. That invalidates planes and normals
    // but not topology.
    int flags = super.updateGeometryData();

    TriangleArray tData = (TriangleArray) geometryData;

    // See if vertices have changed
    if ((flags & 1) != 0) { planesDirty = true; normalsInvalid = true; }

    // Update indices, when dirty this implies dirty normals too
    if (topologyDirty) {
      // topologyDirty is cleared only on success, so a coordIndex with fewer than three entries is
      // retried on every update.
      if (triangulate()) {
        topologyDirty = false;
        // Must follow triangulate, which rewrites indices, stride and triangleCount.
        buildAdjacency();
        planesDirty = true;
        normalsInvalid = true;
        needsRecompute = true;
        if (adjacencyDirty || normalsDirty) {
        colorDirty = true;
        }
        flags |= FLAG_NORMALS;
      }
    }

    // Create faces (also called planes)
    if (planesDirty && computePlanes()) { planesDirty = false; flags |= FLAG_PLANES; }
    return flags;
  }

  /**
   * Fills, per triangle, a unit normal (weights, 3 floats), the plane constant (lengths) and the
   * two projection axes (mapping, 2 ints). These arrays grow but never shrink.
   */
  protected boolean computePlanes() {
    TriangleArray tData = (TriangleArray) geometryData;
    int fCount = tData.triangleCount;
    int xCount = tData.stride;
    int[] xData = tData.indices;
    if ((fCount == 0) || (xCount == 0) || (xData == null)) return false;
    int vCount = tData.count;
    float[] vData = tData.values;
    if ((vCount == 0) || (vData == null)) return false;
    float[] normal = new float[3];
    float[] faceNormals = tData.weights;
    if (faceNormals.length < xCount) faceNormals = tData.weights = new float[xCount];
    float[] planeDistances = tData.lengths;
    if ((planeDistances == null) || (planeDistances.length < fCount)) planeDistances = tData.lengths = new float[fCount];
    int[] dominantAxis = tData.mapping;
    if ((dominantAxis == null) || (dominantAxis.length < fCount*2)) dominantAxis = tData.mapping = new int[fCount*2];

    int fPos = 0;
    int mPos = 0; // Dominant axis
    int nPos = 0; // Normals index
    int pPos = 0;
    int fc = 0;
    // The body runs once before the count test, which is safe because fCount was checked non-zero.
    do {
      float p0x, p0y, p0z;
      float u0x, u0y, u0z;
      float v0x, v0y, v0z;
      int xPos = xData[pPos++];
      p0x = vData[xPos*3];
      p0y = vData[xPos*3+1];
      p0z = vData[xPos*3+2];
      xPos = xData[pPos++];
      u0x = vData[xPos*3]-p0x; // Calculate U vector
      u0y = vData[xPos*3+1]-p0y;
      u0z = vData[xPos*3+2]-p0z;
      xPos = xData[pPos++];
      v0x = vData[xPos*3]-p0x; // Calculate V vector
      v0y = vData[xPos*3+1]-p0y;
      v0z = vData[xPos*3+2]-p0z;
      // Calculate normal for triangle, cross product of U and V
      normal[0] = (u0y*v0z)-(v0y*u0z);
      normal[1] = (-u0x*v0z)+(v0x*u0z);
      normal[2] = (u0x*v0y)-(v0x*u0y);
      if (MatUtil.normalize(normal) <= 0.0f) {
        // Degenerate triangle, set to point to the viewer
        normal[0] = 0;
        normal[1] = 0;
        normal[2] = 1;
      }
      faceNormals[nPos++] = normal[0];
      faceNormals[nPos++] = normal[1];
      faceNormals[nPos++] = normal[2];
      // Plane equation constant
      planeDistances[fPos++] = -((normal[0]*p0x)+
                                 (normal[1]*p0y)+
                                 (normal[2]*p0z));
      // Working in absolute values to find the dominant axis
      for (int k = 2; k >= 0; k--) {
        // Must run after the normal and constant are stored, since it overwrites the shared
        // scratch normal.
        if (normal[k] < 0.0f) normal[k] = -normal[k];
      }
      int dominant = 0;
      float maxComponent = normal[0];
      if (normal[1] > maxComponent) { dominant = 1; maxComponent = normal[1]; }
      // Strict comparisons give ties to the lower axis.
      if (normal[2] > maxComponent) { dominant = 2; }
      // Keep the two axes other than the dominant one
      dominantAxis[mPos++] = dominant == 0 ? 1 : 0;
      dominantAxis[mPos++] = dominant == 2 ? 1 : 2;
    } while (++fc < fCount);
    return true;
  }

  /** Destructor */
  @Override
  protected void finalize() throws Throwable {
    coordIndex.removeFieldObserver(this);
    colorIndex.removeFieldObserver(this);
    ccw.removeFieldObserver(this);
    colorPerVertex.removeFieldObserver(this);
    super.finalize();
  }

  abstract boolean isValid();

  /** Triangulates the coordIndex polygons as fans, using ccw, into the indices of the TriangleArray */
  protected boolean triangulate() {

        // Polygons in coordIndex end at -1 and become fans around their first vertex. Example:
        // [0,1,2,3,-1] gives (0,1,2),(0,2,3), or (0,2,1),(0,3,2) with ccw false, and both
        // triangles belong to polygon 0.
        int[] faces = coordIndex.value;

        // Returning false leaves the TriangleArray untouched. A list of only -1 entries still
        // returns true, with zero triangles.
        if ((faces == null) || (faces.length < 3)) return false;

        int facesCount = faces.length;
        boolean ccw = this.ccw.value;
        int[] xData = new int[facesCount];
        int ptri = 0;
        // Fans can need more room than the input: an n-vertex polygon uses n+1 entries but yields
        // 3(n-2) indices.
        int[] pData = new int[facesCount/3];
        int pNumber = 0;
        int pIndex = 0;
        int i = 0;
        do {
          if ((faces[i] != -1) && (i+2 < facesCount) && (faces[i+1] != -1) && (faces[i+2] != -1)) {
            if (xData.length < ptri+3) {
              // Both buffers grow together, by 99 indices and 33 owners. This keeps pData at least
              // a third of xData, so only xData needs checking.
              int[] aux = new int[ptri+99];
              System.arraycopy(xData, 0, aux, 0, ptri);
              xData = aux;
              aux = new int[pIndex+33];
              System.arraycopy(pData, 0, aux, 0, pIndex);
              pData = aux;
            }
            int ptrOrigin2 = faces[i];
            xData[ptri++] = ptrOrigin2;
            xData[ptri++] = faces[i+(ccw ? 1 : 2)];
            xData[ptri++] = faces[i+(ccw ? 2 : 1)];
            pData[pIndex++] = pNumber; // Remember face counter to detect polygons
            // Expand the fan with the other triangles of the polygon
            while ((++i <  facesCount) && (faces[i] != -1)) {
              if ((i+2 <  facesCount) && (faces[i+1] != -1) && (faces[i+2] != -1)) {
                if (xData.length < ptri+3) {
                  int[] aux = new int[ptri+99];
                  System.arraycopy(xData, 0, aux, 0, ptri);
                  xData = aux;
                  aux = new int[pIndex+33];
                  System.arraycopy(pData, 0, aux, 0, pIndex);
                  pData = aux;
                }
                xData[ptri++] = ptrOrigin2;
                xData[ptri++] = faces[i+(ccw ? 1 : 2)];
                xData[ptri++] = faces[i+(ccw ? 2 : 1)];
                 pData[pIndex++] = pNumber; // Remember face counter
              }
            }
            // Counts only polygons that produced at least one triangle.
            pNumber++;
          }
          i++;
        } while (i < facesCount);
        TriangleArray tData = (TriangleArray) geometryData;
        // Existing indices are reused when large enough, so stride and triangleCount carry the real
        // sizes.
        if (tData.indices.length < ptri) {
          tData.indices = new int[ptri];
        }
        System.arraycopy(xData, 0, tData.indices, 0, ptri);
        tData.stride = ptri;
        // Keep, per triangle, the number of the polygon it belongs to
        if (polygonOwner.length < pIndex) {
          polygonOwner = new int[pIndex];
        }
        System.arraycopy(pData, 0, polygonOwner, 0, pIndex);
        tData.triangleCount = pIndex;
        polygonCount = pNumber;
        return true;
  }
}
