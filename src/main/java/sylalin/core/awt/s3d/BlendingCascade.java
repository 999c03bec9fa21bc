package sylalin.core.awt.s3d;

import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.awt.SpanRasterizer;

/**
 * Base class for the stages that step per-pixel values across a triangle span.
 */

public abstract class BlendingCascade implements SpanRasterizer {

  abstract void step();
  abstract void setLeftEdge(S3DTriangleEdge scanEdgeA, int readBufferIndexA, int readBufferIndexB);

  abstract void setRightEdge(S3DTriangleEdge scanEdgeB, int readBufferIndexA, int readBufferIndexB);

  // opaque by default
  int alpha = 255;

  // containing device
  S3DRenderDevice device;

  /**
   * The subclasses shown return 0 for the normal map and 0xFF000000 for texture coordinates.
   */
  abstract int getAlphaMask();

  abstract void advanceLeft(boolean needsInterpolation);

  abstract void advanceRight(boolean needsInterpolation);

  /**
   * In BC_TexCoord this resets all per-span stepping state, so it runs before the first step of
   * every span.
   */
  abstract void beginSpan(int actualWidth);

  abstract boolean computeNormal(int delta);

  void setDevice(S3DRenderDevice d) {
    device = d;
  }
}
