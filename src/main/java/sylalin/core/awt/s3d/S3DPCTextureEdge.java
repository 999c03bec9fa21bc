/*
 * Steps u and v down one triangle edge: init places them at the edge's first pixel from the
 * per-vertex values and gradients, and advance moves them one scanline.
 */
package sylalin.core.awt.s3d;

public class S3DPCTextureEdge {
  float x;
  float dx;
  float ddx;
  float y;
  float dy;
  float ddy;

  void advance(boolean needsInterpolation) {

    x += dx;
    y += dy;

    // The extra x-gradient covers one more column when the caller asks for it.
    if (needsInterpolation) {
      x += ddx;
      y += ddy;
    }
  }

  void init(S3DTriangleEdge scanEdge, S3DPCTextureGradient gradient, int readBufferIndex) {
    x = gradient.uValues[readBufferIndex] + scanEdge.yPrestep * gradient.dudy + scanEdge.xPrestep * gradient.dudx;
    dx = scanEdge.xStep * gradient.dudx + gradient.dudy;
    ddx = gradient.dudx;
    y = gradient.vValues[readBufferIndex] + scanEdge.yPrestep * gradient.dvdy + scanEdge.xPrestep * gradient.dvdx;
    dy = scanEdge.xStep * gradient.dvdx + gradient.dvdy;
    ddy = gradient.dvdx;
  }
}
