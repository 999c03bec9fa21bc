package sylalin.core.awt.ogl;

import sylalin.core.awt.OGLRenderDevice;
import sylalin.core.awt.Processor;
import sylalin.core.awt.AbstractRenderer;
import sylalin.core.awt.ogl.bridgeB3.OGLNativeBridge;

/**
 * Definition of the methods for rasterizer setup.
 */
public abstract class OGLPrimitiveRasterizer extends Processor {

    protected OGLRenderDevice renderDevice;
    protected OGLNativeBridge nativeBridge;

    /**
     * @param c Context
     */
    public final void setTarget(AbstractRenderer c) {
        this.target = c;
        this.renderDevice = (OGLRenderDevice) c;
        this.nativeBridge = renderDevice.nativeBridge;
    }

    /*
     * Sets the render flags and the current transformation.
     */
    protected void setMode(int mode) {
        nativeBridge.setRenderFlags(mode);
        // The two booleans are passed to native code as 1 or 0.
        nativeBridge.setCTM34(renderDevice.transformMatrix, renderDevice.transformDirty ? 1 : 0, renderDevice.transformClipped ? 1 : 0);
    }
    static int counter;
}
