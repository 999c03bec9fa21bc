package sylalin.core;

import sylalin.core.awt.OGLRenderDevice;

/**
 * A rendering strategy for a Mesh node, drawn through an OpenGL render device.
 */
/* package */abstract class OGLNR_Mesh extends MeshRenderer {
    
    /** The render device. */
    OGLRenderDevice rD;

    /**
     * Elements below one leave the output buffer untouched, so nothing is transformed for an empty
     * array.
     */
    protected void drawMesh(TriangleArray geomData) {
        int elemCount = geomData.count;

        if (elemCount < 1) {
            return;
        }

        // The output buffer holds four floats per element and is kept between frames, only regrown
        // when too small: 100 elements need 400 floats.
        if (geomData.vertices == null || geomData.vertices.length < elemCount * 4) {
            geomData.vertices = new float[elemCount * 4];
        }

        rD.transformPoints(context.getCameraMatrix(), geomData.values, geomData.vertices, elemCount);
    }

    protected void drawMeshWithIndices(TriangleArray geomData, int[] index, int indexCount) {
        int elemCount = geomData.count;

        if (elemCount < 1) {
            return;
        }

        if (geomData.vertices == null || geomData.vertices.length < elemCount * 4) {
            geomData.vertices = new float[elemCount * 4];
        }

        // Clears the per-vertex flags of the last frame, so each vertex is transformed once here.
        geomData.syncSelection();
        rD.transformVertices(context.getCameraMatrix(), geomData, index, indexCount);
    }

    public final String getName() {
        return "OGL";
    }

    public void setContext(ShoutRenderer rC) {
        super.setContext(rC);
        // The device must be an OGLRenderDevice, otherwise this cast throws.
        this.rD = (OGLRenderDevice) rC.getDevice();
    }

}
