package sylalin.core.awt.ogl;

import sylalin.core.ValueArray;
import sylalin.core.TriangleArray;

/**
 * Triangles processing with one texture and no color information.
 */
public final class OGLTR_Tex1 extends OGLPrimitiveRasterizer {

    /**
     * Texture only: lighting is off and no material color is set. With no texture set, the
     * triangles are drawn with the reset state alone.
     */
    public final void setMode(int mode) {
        super.setMode(mode);
        nativeBridge.resetMaterial();
        nativeBridge.disableLighting();
        if (target.texture != null) {
            renderDevice.setTexture(target.texture, 0, target.repeatS, target.repeatT, target.offsetU, target.offsetV, target.bilinear);
        }
    }

    public final int process(ValueArray va, int mode) {
        final TriangleArray geomArray = (TriangleArray) va;
        if (geomArray.triangleCount <= 0) {
            return -1;
        }
        setMode(mode);
        return nativeBridge.drawTrianglesTex1(geomArray.values, geomArray.indices, geomArray.tangents, geomArray.triangleCount);
    }

    public int processBuffer(ValueArray va, int[] pBuffer, int nofPolys, int mode) {
        if (nofPolys <= 0) {
            return -1;
        }
        // setMode runs before the cast, so a wrong array type fails only after GL state has
        // already changed.
        setMode(mode);
        final TriangleArray geomArray = (TriangleArray) va;
        return nativeBridge.drawIndexedTrianglesTex1(geomArray.values, geomArray.indices, geomArray.tangents, pBuffer, nofPolys);
    }
}
