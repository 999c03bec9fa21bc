/*
 * Computes screen-space gradients of the perspective-scaled texture coordinates for one triangle,
 * plus rounding biases and eight-pixel step sizes read by BC_TexCoord and S3DPCTextureEdge. setup
 * must run before edges are initialised from it.
 */
package sylalin.core.awt.s3d;

public class S3DPCTextureGradient {
  /**
   * HI_BIT is 32768, half of one unit in 16.16, and LO_BIT is one less, so adding them before
   * truncation rounds exact halves up or down respectively.
   */
  final static long HI_BIT = 0x08000L;
  final static long LO_BIT = 0x07fffL;
  float[] uValues = new float[3];
  float[] vValues = new float[3];

  float dudx;
  float dudy;
  float dvdx;
  float dvdy;

  long uRound;
  long vRound;
  float gradientXScaled;
  float dudxScaled;
  float dvdxScaled;

  public void setup( S3DTriangleGradient triangleGradient, float[] sds) { 
    for (int k = 3; --k >= 0;) {
      // Each vertex's u and v are multiplied by its entry of vertexValues; k runs 2, 1, 0.
      uValues[k] = sds[k << 1] * triangleGradient.vertexValues[k];
      vValues[k] = sds[(k << 1) + 1] * triangleGradient.vertexValues[k];
    }

    dudx = triangleGradient.invDeterminant * ((uValues[1] - uValues[2]) * triangleGradient.deltaY1 -
            (uValues[0] - uValues[2]) * triangleGradient.deltaY2);
    dvdx = triangleGradient.invDeterminant * ((vValues[1] - vValues[2]) * triangleGradient.deltaY1 -
            (vValues[0] - vValues[2]) * triangleGradient.deltaY2);

    dudy = triangleGradient.negInvDeterminant * ((uValues[1] - uValues[2]) * triangleGradient.deltaX2 -
            (uValues[0] - uValues[2]) * triangleGradient.deltaX1);

    dvdy = triangleGradient.negInvDeterminant * ((vValues[1] - vValues[2]) * triangleGradient.deltaX2 -
            (vValues[0] - vValues[2]) * triangleGradient.deltaX1);

    // The bias follows the sign of dcx; when dcx is zero the y gradient decides, and zero there
    // too chooses HI_BIT.
    float dcx = dudx * triangleGradient.vertexValues[0] - uValues[0] * triangleGradient.gradientX;

    // rounding bias for the fixed-point coordinates, chosen by the sign of the gradient
    if (dcx > 0.0f) {
      uRound = HI_BIT;
    } else if (dcx < 0.0f) {
      uRound = LO_BIT;
    } else {
      dcx = (dudy) * triangleGradient.vertexValues[0] - uValues[0] * triangleGradient.gradientY;
      uRound = (dcx >= 0) ? HI_BIT : LO_BIT;
    }
    dcx = (dvdx) * triangleGradient.vertexValues[0] - vValues[0] * triangleGradient.gradientX;
    if (dcx > 0.0f) {
      vRound = HI_BIT;
    } else if (dcx < 0.0f) {
      vRound = LO_BIT;
    } else {
      dcx = (dvdy) * triangleGradient.vertexValues[0] - vValues[0] * triangleGradient.gradientY;
      vRound = (dcx >= 0) ? HI_BIT : LO_BIT;
    }
    // Scaled by 8 to match one segment of BC_TexCoord.
    gradientXScaled = triangleGradient.gradientX * 8.0f;
    dudxScaled = dudx * 8.0f;
    dvdxScaled = dvdx * 8.0f;
  }
}
