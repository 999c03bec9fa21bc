/*
 * Extends the texture-coordinate stepper so that each pixel yields a normal instead of a texel
 * position. setupGradient projects per-vertex or per-triangle direction vectors onto a plane
 * scaled by 255, and the inherited perspective-correct stepping interpolates those 2D values.
 * computeNormal then turns each pixel's integer pair back into a fixed-point vector in nx, ny and
 * nz. Results are cached on the pair, so neighbouring pixels with the same pair skip the
 * divisions.
 */
package sylalin.core.awt.s3d;

import sylalin.core.TriangleArray;

/**
 * Blending cascade for normal map.
 */

public class BC_NormalMap extends BC_TexCoord {

  // cached values for u and v.
  private int cachedU = -10000;
  /**
   * cachedU and cachedV start far outside the clamped range, so the first call always computes a
   * normal; they hold the values before clamping.
   */
  private int cachedV = -10000;
  private int u, v;

  int nx;
  int ny;
  int nz;

  private int denom;
  private int offsetU;
  private int offsetV;
  boolean changed;
  private boolean offsetSet;

  final void step() {
    advance();
  }

  final int getAlphaMask() {
    return 0;
  }

  final void setOffset(int offsetU, int offsetV) {
    this.offsetU = offsetU;
    this.offsetV = offsetV;
    offsetSet = true;
  }

  final void setupGradient(S3DTriangleGradient gradient,
                           TriangleArray array,
                           int i,
                           boolean flip) {
    triangleGradient = gradient;

    float[] ts = array.texCoordsB;
    if (ts != null) {

      // Nine floats per triangle, an x, y, z vector per vertex; flip swaps which of the second and
      // third vectors is read as vertex 1 and vertex 2.
      int k = 9 * i;
      int n = k + 6;
      int np;
      if (flip) {
        np = k + 3;
      } else {
        n = k + 3;
        np = n + 3;
      }
      float x0 = ts[k++];
      float y0 = ts[k++];
      float z0 = ts[k];
      float x1 = ts[n++];
      float y1 = ts[n++];
      float z1 = ts[n];
      float x2 = ts[np++];
      float y2 = ts[np++];
      float z2 = ts[np];

      float fz;
      // A z of exactly 1 (or -1 when flipped) divides by zero and gives an infinite gradient
      // rather than an exception.
      fz = flip ? (-1.f) / (1.f + z0) : (1.f) / (1.f - z0);
      uvGradients[0] = x0 * fz * 255;
      uvGradients[1] = y0 * fz * 255;

      fz = flip ? (-1.f) / (1.f + z1) : (1.f) / (1.f - z1);
      uvGradients[2] = x1 * fz * 255;
      uvGradients[3] = y1 * fz * 255;

      fz = flip ? (-1.f) / (1.f + z2) : (1.f) / (1.f - z2);
      uvGradients[4] = x2 * fz * 255;
      uvGradients[5] = y2 * fz * 255;
    } else {
      // Without per-vertex vectors, one vector per triangle fills all three vertices, which gives
      // a constant value across the face.
      ts = array.texCoordsA;
      int k = 3 * i;
      float x = ts[k++];
      float y = ts[k++];
      float z = ts[k];
      float fz = flip ? (-1.f) / (1.f + z) : (1.f) / (1.f - z);
      uvGradients[0] = uvGradients[2] = uvGradients[4] = x * fz * 255;
      uvGradients[1] = uvGradients[3] = uvGradients[5] = y * fz * 255;
    }
    pcGradient.setup(triangleGradient, uvGradients);
  }

  final boolean computeNormal(int delta) {
    advance();
    // fixedCoords are 16.16 fixed point, so the shift keeps the integer part.
    u = fixedCoords[0] >> 16;
    v = fixedCoords[1] >> 16;

    // An offset applies to a single call only; the flag is cleared once the offset has been added.
    if (offsetSet) {
      u += offsetU;
      v += offsetV;

      offsetSet = false;
    }

    if (u != cachedU || v != cachedV) {
      changed = true;
      cachedU = u;
      cachedV = v;

      // Clamping keeps u << 23 within int range: 255 << 23 is 2139095040, just under 2^31.
      if (u < -255) {
        u = -255;
      } else if (u > 255) {
        u = 255;
      }
      if (v < -255) {
        v = -255;
      } else if (v > 255) {
        v = 255;
      }
      // decode the clamped (u, v) pair into a fixed-point normal
      denom = u * u + v * v + 255 * 255;
      nx = ((u << 23) / denom);
      ny = ((v << 23) / denom);
      nz = (((denom - (255 * 255 * 2)) << 14) / denom);
    }
    return true;
  }
}
