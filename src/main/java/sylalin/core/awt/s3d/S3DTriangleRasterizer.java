package sylalin.core.awt.s3d;

import sylalin.core.TriangleArray;
import sylalin.core.ValueArray;
import sylalin.core.awt.AbstractRenderer;
import sylalin.core.awt.Processor;
import sylalin.core.awt.S3DRenderDevice;

/**
 * Base for triangle rasterizers. It binds the triangle arrays, calls setMode once per batch, then
 * rasterizes each triangle.
 */
abstract public class S3DTriangleRasterizer extends Processor
{
    protected S3DRenderDevice device; // our render device

    float[] vertices; // vertices of the triangles
    float[] uCoords, vCoords;
    float[] vertexShades, vertexAlphas, vertexDepths;
    int[] triangleIndices; // indices of the vertices for each triangle
    boolean[] flipFlags;

    boolean smoothShading, textured;

    static boolean debugMode;

    public void setTarget(AbstractRenderer target)
    {
        this.target = target;
        // The target must be an S3DRenderDevice; otherwise the cast throws.
        device = (S3DRenderDevice)this.target;
    }

    abstract boolean rasterizeTriangle(TriangleArray tri, int triangleIndex, final int mode);

    public int process(ValueArray valueArray, final int mode) {
        TriangleArray tri = (TriangleArray)valueArray;
        // All triangleCount triangles are drawn in index order, and the per-triangle results are ignored.
        int bufferSize = tri.triangleCount;

        // link the arrays:
        vertices = tri.vertices;
        // The arrays are shared with the TriangleArray, not copied.
        triangleIndices = tri.indices;
        uCoords = tri.normals;
        vCoords = tri.scratch;
        vertexShades = tri.tangentsA;
        vertexAlphas = tri.tangentsB;
        vertexDepths = tri.tangents;
        flipFlags = tri.visible;


        // Device buffers and flags are refreshed once per call, before the first triangle.
        setMode(mode);

        // step through to batch the triangles:
        for (int i = 0; i < bufferSize; i++) {
            rasterizeTriangle(tri, i, mode);
        }
        // Always -1, whatever was drawn.
        return -1; // done
    }

    /**
     * Like process, but only the first bufferSize indices of triangleBuffer are drawn, in that
     * order; a repeated index is drawn again.
     */
    public int processBuffer(ValueArray valueArray,
        int[] triangleBuffer, int bufferSize, final int mode) {

        TriangleArray tri = (TriangleArray)valueArray;

        // link the arrays:
        vertices = tri.vertices;
        triangleIndices = tri.indices;
        uCoords = tri.normals;
        vCoords = tri.scratch;
        vertexShades = tri.tangentsA;
        vertexAlphas = tri.tangentsB;
        vertexDepths = tri.tangents;
        flipFlags = tri.visible;

        setMode(mode);

        // step through to batch the triangles:
        for (int i = 0; i < bufferSize; i++) {
            rasterizeTriangle(tri, triangleBuffer[i], mode);
        }
        return -1; // done
    }
}
