package sylalin.core;

/**
 * Mesh node built from indexed polygon faces, with optional texture
 * coordinates and crease-angle based normal smoothing.
 */

public class IndexedFaceSet extends Mesh {

    /* --------------------------------------------
          FIELDS
         -------------------------------------------*/

    public final FloatField creaseAngle = new FloatField(this, "creaseAngle", 25, 0);
    /**
     * Changing solid sets autoNormals to its opposite in onFieldChange.
     */
    public final BooleanField solid = new BooleanField(this, "solid", 0, true);

    public final NodeField texCoord = new NodeField(this, "texCoord", 38, null);
    public final IntArrayField texCoordIndex = new IntArrayField(this, "texCoordIndex", 20, new int[0]);

    /**
     * The point field of the current TextureCoordinate node, or null. It is observed so that edits
     * to the points also set texCoordChanged.
     */
    protected FloatArrayField texCoordPoints = null;
    protected boolean texCoordChanged;

    /**
     * Cosine of creaseAngle. It is compared with the dot product of two facet normals, and is
     * updated only while creaseAngle is above 1e-05.
     */
    protected double creaseCos;

    public IndexedFaceSet() {
        // Other methods cast geometryData to TriangleArray, so it must stay one.
        geometryData = new TriangleArray();
        creaseAngle.addFieldObserver(this, null);
        solid.addFieldObserver(this, null);
        texCoord.addFieldObserver(this, null);
        texCoordIndex.addFieldObserver(this, null);
    }

    /**
     * Tracks the texture coordinate node and updates the derived state
     * when a field changes.
     */
    public void onFieldChange(Field field, Object value) {
        super.onFieldChange(field, value);

        if (field == texCoord) {
            FloatArrayField newTexCoordPoints = null;
            if (texCoord.value != null) {
                if (texCoord.value instanceof TextureCoordinate)
                    newTexCoordPoints = ((TextureCoordinate) texCoord.value).point;
            }
            // Observers are moved only when the field object changes. The old point field then
            // stops notifying this node and no listener is added twice.
            if (newTexCoordPoints != texCoordPoints) {
                if (texCoordPoints != null)
                    texCoordPoints.removeFieldObserver(this);
                texCoordPoints = newTexCoordPoints;
                if (texCoordPoints != null)
                    texCoordPoints.addFieldObserver(this, null);
            }
            // This is set even when texCoord holds no TextureCoordinate, so the texture
            // coordinates are rebuilt either way.
            texCoordChanged = true;
        } else if (field == texCoordPoints || field == texCoordIndex) {
            texCoordChanged = true;
        } else if (field == solid) {
            autoNormals = !solid.value;
        } else if (field == creaseAngle) {
            // Angles at or below 1e-05 count as zero, meaning faceting. isValid uses the same
            // threshold.
            if (creaseAngle.value > 1e-05f) {
                // At 3.14 or more, isValid merges every pair of faces sharing a vertex without
                // testing their angle.
                edgesDirty = (creaseAngle.value >= 3.14);
                creaseCos = Math.cos(creaseAngle.value);
                normalsInvalid = true;
                facesDirty = true;
            } else {
                // When faceting, the corner normal and texCoordsB buffers are dropped.
                facesDirty = false;
                TriangleArray tri = (TriangleArray) geometryData;
                tri.uvs = null;
                tri.texCoordsB = null;
            }
        }
    }

    /**
     * Normalizes the 3-vector at <code>offset</code> in place and returns
     * its former length.
     */
    private final float normalize(float[] v, int offset) {
        // Each offset++ runs after its read, so offset ends on the third component and the writes
        // below walk back down. l is the squared length.
        float l = v[offset] * v[offset++] + v[offset] * v[offset++] + v[offset] * v[offset];
        if (l == 1.0f) return 1.0f;
        float a;
        if (l > 0.0f) {
            a = (float) Math.sqrt(l);
            l = 1.0f / a;
        } else l = a = 0.0f;
        v[offset--] *= l;
        v[offset--] *= l;
        v[offset] *= l;
        return a;
    }

    /**
     * Returns the dot product of two 3-vectors.
     * It is used only when creaseAngle != 0.
     */
    private final float dot(float[] v1, int offset1, float[] v2, int offset2) {
        return v1[offset1++] * v2[offset2++] + v1[offset1++] * v2[offset2++] + v1[offset1] * v2[offset2];
    }

    private RenderBase renderer = null;

    /**
     * Renders through a device specific renderer, created by name on demand.
     */
    protected void update(ShoutRenderer context) {

        if (context == null) return;

        String rendererName = context.getDevice().getName();
        // The renderer is rebuilt only when the name is not the same String reference. setContext
        // is called only at creation.
        if ((renderer == null) || (renderer.getName() != rendererName)) {
            renderer =
                    RenderBase.create("sylalin.core." + rendererName + "NR_IFS");
            // A failed creation leaves renderer null, so the next render call tries again.
            if (renderer == null)
                return;

            renderer.setContext(context);
        }

        renderer.apply(this);
    }

    /**
     * clean up
     */
    protected void finalize() throws Throwable {

        if (texCoordPoints != null)
            texCoordPoints.removeFieldObserver(this);
        creaseAngle.removeFieldObserver(this);
        solid.removeFieldObserver(this);
        texCoord.removeFieldObserver(this);
        texCoordIndex.removeFieldObserver(this);
        super.finalize();
    }

    /**
     * Builds the per-corner texture coordinates of the triangle fans.
     * Returns false if there are no indices or no texture coordinate node.
     */
    protected boolean computeTexCoords() {

        // An empty or null texCoordIndex falls back to coordIndex.
        int[] texInd = (texCoordIndex.value != null && texCoordIndex.value.length > 0) ?
                texCoordIndex.value : coordIndex.value;

        // Returning here leaves texCoordChanged set.
        if (texInd == null || texCoordPoints == null)
            return false;

        texCoordChanged = false;

        // get the points
        float[] texPnt = texCoordPoints.value;

        TriangleArray tri = (TriangleArray) geometryData;
        // With no points, the uv buffer is cleared but the call still reports success.
        if (texPnt == null) {
            tri.tangents = null;
            return true;
        }

        // Two floats (u, v) per corner. The uv values are stored in tri.tangents, and that buffer
        // is reused while it is large enough.
        int size = tri.stride << 1;
        float[] uv = tri.tangents;
        if (uv == null || uv.length < size)
            uv = tri.tangents = new float[size];
        fanTexCoords(texInd, texPnt, ccw.value, uv, size);
        return true;
    }

    /**
     * Writes u and 1 - v of every corner of the triangle fans that texInd numbers, as
     * Mesh.triangulate makes them, into uv: six floats a triangle. At most size entries of texInd
     * are read.
     */
    static void fanTexCoords(int[] texInd, float[] texPnt, boolean ccw, float[] uv, int size) {
        // check ccw
        int dir0 = ccw ? 1 : 2;
        // With ccw false, the second and third corner of every triangle swap places.
        int dir1 = ccw ? 2 : 1;

        int index;
        int first;
        int uvLen = 0;
        int length = (texInd.length >= size) ? size : texInd.length;
        int i = 0;
        while (i < length) {
            // skip until three valid vertex indices start at this position
            if (texInd[i] == -1 || i + 2 >= length || texInd[i + 1] == -1 || texInd[i + 2] == -1) {
                i++;
                continue;
            }
            // set uv0
            first = texInd[i] << 1;
            uv[uvLen++] = texPnt[first];
            uv[uvLen++] = 1.0f - texPnt[first + 1];
            // set uv1
            index = texInd[i + dir0] << 1;
            uv[uvLen++] = texPnt[index];
            uv[uvLen++] = 1.0f - texPnt[index + 1];
            // set uv2
            index = texInd[i + dir1] << 1;
            uv[uvLen++] = texPnt[index];
            uv[uvLen++] = 1.0f - texPnt[index + 1];
            // fan out the rest of the polygon until a face break
            while (++i < length && texInd[i] != -1) {
                // this one is for faulty data (only two vertices left in a polygon)
                if (i + 2 >= length || texInd[i + 1] == -1 || texInd[i + 2] == -1)
                    continue;
                // set uv0 (first vertex of the polygon)
                uv[uvLen++] = texPnt[first];
                uv[uvLen++] = 1.0f - texPnt[first + 1];
                // set uv1
                index = texInd[i + dir0] << 1;
                uv[uvLen++] = texPnt[index];
                uv[uvLen++] = 1.0f - texPnt[index + 1];
                // set uv2
                index = texInd[i + dir1] << 1;
                uv[uvLen++] = texPnt[index];
                uv[uvLen++] = 1.0f - texPnt[index + 1];
            }
            // Steps past the -1 face separator.
            i++;
        }
    }

    /**
     * Adds the 3-vector at <code>src[i]</code> to the one at
     * <code>dst[offset]</code>.
     */
    private final void accumulate(float[] dst, int offset, float[] src, int i) {
        dst[offset++] += src[i++];
        dst[offset++] += src[i++];
        dst[offset] += src[i];
    }

    /**
     * Computes the smoothed per-corner normals from the facet normals.
     * Returns false when faceting or when there are no faces.
     */
    boolean isValid() {

        //  faceting ?
        if (creaseAngle.value <= 1e-05f)
            return false;

        TriangleArray tri = (TriangleArray) geometryData;
        int faceCount = tri.count;
        int triangleCount = tri.triangleCount;
        int stride = tri.stride;

        int[] ci = tri.indices;
        // n holds one facet normal (3 floats) per triangle. fn holds one normal per corner.
        float[] n = tri.weights;

        if (triangleCount == 0)
            return false;

        int len = 3 * stride;

        float[] fn = tri.uvs;
        if (fn == null || fn.length < len)
            fn = tri.uvs = new float[len];

        // copy each facet normal to the three corners of its face
        int fLen = 0, nLen = 0;
        // Every corner starts from its own triangle's facet normal.
        for (int i = 0; i < triangleCount; i++) {
            System.arraycopy(n, fLen, fn, nLen, 3);
            nLen += 3;
            System.arraycopy(n, fLen, fn, nLen, 3);
            nLen += 3;
            System.arraycopy(n, fLen, fn, nLen, 3);
            nLen += 3;
            fLen += 3;
        }

        // accumulate the facet normals of faces sharing a vertex if the angle is within the crease angle
        int fn1, fn2, nStart;
        for (int i = 0; i < faceCount; i++) {
            // vertexFaces[i] lists the triangles that use vertex i. A null entry counts as zero
            // triangles.
            int[] faces = vertexFaces[i];
            int length = (faces != null ? faces.length : 0);
            // skip if single face
            if (length > 1) {
                for (int f = 0; f < length - 1; f++) {
                    fn1 = 3 * faces[f];
                    // 3*face is both the float offset of the facet normal in n and the first
                    // corner's slot in ci. The corner holding vertex i is found, with the third
                    // corner as the default.
                    nStart = fn1 + (i == ci[fn1] ? 0 :
                            ((i == ci[fn1 + 1]) ? 1 : 2));
                    nStart *= 3;
                    for (int ii = f + 1; ii < length; ii++) {
                        fn2 = 3 * faces[ii];
                        // get the normals and compare them
                        if (edgesDirty || dot(n, fn1, n, fn2) > creaseCos) {
                            int other = fn2 + (i == ci[fn2] ? 0 :
                                    ((i == ci[fn2 + 1]) ? 1 : 2));
                            other *= 3;
                            // Each qualifying pair adds the original facet normals both ways. The
                            // result therefore does not depend on the order of the faces.
                            accumulate(fn, nStart, n, fn2);
                            accumulate(fn, other, n, fn1);
                        }
                    }
                }
            }
        }

        // normalize the corners of vertices shared by more than one face
        nLen = 0;
        for (int i = 0; i < stride; i++) {
            // Corners of a vertex used by a single triangle keep the facet normal unchanged. Here
            // every vertex of ci is expected to have an entry.
            if (vertexFaces[ci[i]].length > 1)
                normalize(fn, nLen);
            nLen += 3;
        }
        return true;
    }
}
