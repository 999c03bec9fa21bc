package sylalin.core.awt.s3d;

import sylalin.core.awt.AbstractRenderer;
import sylalin.core.awt.Processor;
import sylalin.core.awt.S3DRenderDevice;

/**
 * Base class for point and line rasterizers that draw into an S3DRenderDevice.
 */
public abstract class S3DPrimitiveRasterizer extends Processor {
  protected S3DRenderDevice device;

  public void setTarget(AbstractRenderer rd) {
    target = rd;
    // The target must be an S3DRenderDevice, or the cast throws ClassCastException.
    device = (S3DRenderDevice) target;
  }

  protected abstract void setMode(int m);
}
