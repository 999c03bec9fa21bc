package sylalin.core.awt.s3d;

public class S3DPCTextureEdge {
  float x;
  float dx;
  float ddx;
  float y;
  float dy;
  float ddy;

  /**
   * ddx and ddy add one extra pixel step on scanlines where the edge needs it.
   */
  void advance(boolean needsInterpolation) {

    x += dx;
    y += dy;

    if (needsInterpolation) {
      x += ddx;
      y += ddy;
    }
  }

  /**
   * The start value is the vertex value plus the prestep corrections; each scanline adds xStep
   * pixel steps and one row step.
   */
  void init(S3DTriangleEdge scanEdge_, S3DPCTextureGradient grad_, int readBufIndx_) {
    x = grad_.uValues[readBufIndx_] + scanEdge_.yPrestep * grad_.dudy + scanEdge_.xPrestep * grad_.dudx;
    dx = scanEdge_.xStep * grad_.dudx + grad_.dudy;
    ddx = grad_.dudx;
    y = grad_.vValues[readBufIndx_] + scanEdge_.yPrestep * grad_.dvdy + scanEdge_.xPrestep * grad_.dvdx;
    dy = scanEdge_.xStep * grad_.dvdx + grad_.dvdy;
    ddy = grad_.dvdx;
  }
}
