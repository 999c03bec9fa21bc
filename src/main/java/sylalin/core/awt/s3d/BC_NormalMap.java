package sylalin.core.awt.s3d;

import sylalin.core.TriangleArray;

/**
 * Blending cascade for normal map.
 */

public class BC_NormalMap extends BC_TexCoord {

  // cached values for u and v.
  private int u_ = -10000;
  private int v_ = -10000;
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

      // texCoordsB holds nine floats per triangle, three per vertex; flip swaps which of the
      // second and third vertices feeds gradient slots 2-3 and 4-5.
      int k = 9 * i;
      int n = k + 6;
      int np;
      if (flip) {
        np = k + 3;
      } else {
        n = k + 3;
        np = n + 3;
      }
      float a = ts[k++];
      float b = ts[k++];
      float c = ts[k];
      float mt;
      mt = ts[n++];
      float nout = ts[n++];
      float mn = ts[n];
      float r = ts[np++];
      float s = ts[np++];
      float mp = ts[np];

      float fz;
      // A c of exactly 1 (or -1 when flipped) divides by zero and gives an infinite gradient
      // rather than an exception.
      fz = flip ? (-1.f) / (1.f + c) : (1.f) / (1.f - c);
      uvGradients[0] = a * fz * 255;
      uvGradients[1] = b * fz * 255;

      fz = flip ? (-1.f) / (1.f + mn) : (1.f) / (1.f - mn);
      uvGradients[2] = mt * fz * 255;
      uvGradients[3] = nout * fz * 255;

      fz = flip ? (-1.f) / (1.f + mp) : (1.f) / (1.f - mp);
      uvGradients[4] = r * fz * 255;
      uvGradients[5] = s * fz * 255;
    } else {
      // texCoordsA holds three floats per triangle, so all three vertices get the same values.
      ts = array.texCoordsA;
      int k = 3 * i;
      float a = ts[k++];
      float b = ts[k++];
      float c = ts[k];
      float fz = flip ? (-1.f) / (1.f + c) : (1.f) / (1.f - c);
      uvGradients[0] = uvGradients[2] = uvGradients[4] = a * fz * 255;
      uvGradients[1] = uvGradients[3] = uvGradients[5] = b * fz * 255;
    }
    pcGradient.setup(triangleGradient, uvGradients);
  }

  final boolean computeNormal(int delta) {
    advance();
    u = fixedCoords[0] >> 16;
    v = fixedCoords[1] >> 16;

    // The offset applies to one call only and is then cleared.
    if (offsetSet) {
      u += offsetU;
      v += offsetV;

      offsetSet = false;
    }

    // The cache compares unclamped values, so only a new coordinate pair recomputes the normal.
    if (u != u_ || v != v_) {
      changed = true;
      u_ = u;
      v_ = v;

      // The clamp keeps u << 23 inside int range: 255 << 23 is 2139095040, while 256 << 23
      // overflows.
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
