/*
 * Steps texture coordinates across one span of a triangle, with perspective correction done once
 * every eight pixels. setupGradient loads per-vertex coordinates into pcGradient, and setLeftEdge
 * and setRightEdge bind the triangle edges and their texture-edge steppers. beginSpan splits the
 * span width into eight-pixel segments plus a remainder, and each advance call leaves one pixel's
 * 16.16 coordinates in fixedCoords. Between divisions the coordinates move by constant increments,
 * so the state fields carry segment endpoints from call to call, and beginSpan must precede the
 * first advance of each span.
 */
package sylalin.core.awt.s3d;

import sylalin.core.TriangleArray;

public class BC_TexCoord extends BlendingCascade {
  private final static int SEGMENT_SIZE = 8;
  private final float[] reciprocals = new float[SEGMENT_SIZE];
    final static int FP_LIMIT = 16;
  final static int FP_ONE = 1 << FP_LIMIT;
  final S3DPCTextureGradient pcGradient = new S3DPCTextureGradient();
  S3DTriangleGradient triangleGradient;

  int maxU, maxV;
  final float[] uvGradients = new float[6];
  private final S3DPCTextureEdge leftEdge = new S3DPCTextureEdge();
  private final S3DPCTextureEdge rightEdge = new S3DPCTextureEdge();

  private S3DTriangleEdge leftTriangleEdge, rightTriangleEdge;
  private int segmentSpanStep;
  private int segmentSize = SEGMENT_SIZE;
  /**
   * Per-pixel scale for one segment in 16.16: 65536 / 8 = 8192, so a difference of 8 texels
   * between segment ends gives an increment of 65536, one texel per pixel.
   */
  private float invDenom = (FP_ONE / segmentSize);
  private float leftInvZ;
  private float rightU;
  private float rightV;
  private float rightZ;
  private float lastU;
  private float lastV;
  private float currInvZ;
  private float rightUScaled;
  private float rightVScaled;
  private int segCurr;
  private int spanStepCount;
  private int rawU;
  private int rawV;
  private int uIncr;
  private int vIncr;
  private int segmentCount;
  private int segRemainder;
  boolean inSpan;
  boolean lastSeg;
  boolean segmented;
  private boolean remainderReady = true;
  /**
   * Output of advance: the current pixel's u and v in 16.16 fixed point.
   */
  final int[] fixedCoords = new int[2];


  void step() {
    advance();
  }

  BC_TexCoord() {
    // reciprocals[i] = 65536 / i for i from 1 to 7, used to split the remaining distance over the
    // remaining pixels; reciprocals[0] stays 0.
    int i = 1;
    do {
      reciprocals[i] = (float) FP_ONE / i;
    } while (++i < SEGMENT_SIZE);
  }

  /**
   * level selects which vertex's values in pcGradient start the edge.
   */
  final void setLeftEdge(S3DTriangleEdge scanEdge, int level, int triangleB) {
    this.leftTriangleEdge = scanEdge;
    leftEdge.init(leftTriangleEdge, pcGradient, level);
  }

  final void setRightEdge(S3DTriangleEdge scanEdge, int level, int triangleB) {
    this.rightTriangleEdge = scanEdge;
    rightEdge.init(scanEdge, pcGradient, level);
  }

  final void setupGradient(S3DTriangleGradient gradient,
                           TriangleArray array,
                           int i,
                           int width,
                           int height,
                           boolean flip) {
    triangleGradient = gradient;
    maxU = (width - 1);
    maxV = (height - 1);

    // Six floats per triangle, a u, v pair per vertex, scaled to texel units by the texture's
    // largest index; flip swaps which of the second and third pairs is read as vertex 1 and vertex
    // 2.
    float[] ts = array.tangents;
    int k = 6 * i;
    int n = k + 4;
    int np;
    if (flip) {
      np = k + 2;
    } else {
      n = k + 2;
      np = n + 2;
    }
    float u0 = ts[k++];
    float v0 = ts[k++];
    float u1 = ts[n++];
    float v1 = ts[n++];
    float u2 = ts[np++];
    float v2 = ts[np++];
    uvGradients[0] = u0 * maxU;
    uvGradients[1] = v0 * maxV;
    uvGradients[2] = u1 * maxU;
    uvGradients[3] = v1 * maxV;
    uvGradients[4] = u2 * maxU;
    uvGradients[5] = v2 * maxV;
    pcGradient.setup(triangleGradient, uvGradients);
  }

  // steps the texture coordinates one pixel; perspective is corrected once per segment
  // and the remainder of the span is interpolated towards the right edge
  final void advance() {
    if (!inSpan) {
      // A new segment divides once to get the perspective-correct coordinates eight pixels ahead,
      // then sets per-pixel increments from the current coordinates toward them.
      if (!segmented && segmentCount > 0) {
        segmentCount--;
        currInvZ = 1.0f / leftInvZ;
        rightUScaled = currInvZ * rightU;
        rightVScaled = currInvZ * rightV;
        // uRound and vRound add the rounding bias chosen by the gradient.
        rawU = (int) ((lastU * FP_ONE) + pcGradient.uRound);
        rawV = (int) ((lastV * FP_ONE) + pcGradient.vRound);
        uIncr = (int) ((rightUScaled - lastU) * invDenom);
        vIncr = (int) ((rightVScaled - lastV) * invDenom);
        fixedCoords[0] = rawU;
        fixedCoords[1] = rawV;
        segCurr = 0;
        segmented = true;
      }
      fixedCoords[0] = rawU;
      fixedCoords[1] = rawV;
      rawU += uIncr;
      rawV += vIncr;
      segCurr++;

      // At the end of a segment its right end becomes the next segment's left end, and the right
      // end moves eight pixels further; clearing remainderReady keeps the remainder from starting
      // in the same call.
      if (segCurr == segmentSize) {
        remainderReady = false;
        rightZ = currInvZ;
        lastU = rightUScaled;
        lastV = rightVScaled;
        leftInvZ += pcGradient.gradientXScaled;
        rightU += pcGradient.dudxScaled;
        rightV += pcGradient.dvdxScaled;
        segmented = false;
        if (segmentCount == 0) {
          lastSeg = true;
        }
      }
    }
    // The remainder of 1 to 8 pixels starts once: its first pixel uses the last segment end, and
    // the rest move toward the coordinates one pixel left of the right edge, the difference split
    // by reciprocals[segRemainder]; with 5 pixels, each of the 4 steps adds a quarter.
    if (lastSeg && remainderReady) {
      if (segRemainder != 0) {
        lastSeg = false;
        rawU = (int) ((lastU * FP_ONE) + pcGradient.uRound);
        rawV = (int) ((lastV * FP_ONE) + pcGradient.vRound);
        fixedCoords[0] = rawU;
        fixedCoords[1] = rawV;

        if (--segRemainder != 0) {
          currInvZ = 1.0f / (rightTriangleEdge.depth - triangleGradient.gradientX);
          uIncr = (int) ((currInvZ * (rightEdge.x - pcGradient.dudx) - lastU) * reciprocals[segRemainder]);
          vIncr = (int) ((currInvZ * (rightEdge.y - pcGradient.dvdx) - lastV) * reciprocals[segRemainder]);
        }
        spanStepCount = 0;
        inSpan = true;

        rawU += uIncr;
        rawV += vIncr;
      }
    } else if (inSpan) {
      fixedCoords[0] = rawU;
      fixedCoords[1] = rawV;
      rawU += uIncr;
      rawV += vIncr;
      spanStepCount++;
    }
    remainderReady = true;
  }

  final void advanceLeft(boolean needsInterpolation) {
    leftEdge.advance(needsInterpolation);
  }

  final void advanceRight(boolean needsInterpolation) {
    rightEdge.advance(needsInterpolation);
  }

  final void beginSpan(int pixelWidth) {
    // Segment state starts with the left end's coordinates, found by dividing by the edge depth,
    // and with the right end eight pixels on, still undivided.
    leftInvZ = leftTriangleEdge.depth + pcGradient.gradientXScaled;
    rightU = leftEdge.x + pcGradient.dudxScaled;
    rightV = leftEdge.y + pcGradient.dvdxScaled;
    rightZ = 1.0f / leftTriangleEdge.depth;
    lastU = rightZ * leftEdge.x;
    lastV = rightZ * leftEdge.y;
    uIncr = vIncr = 0;
    // A width of 20 gives 2 full segments and a remainder of 4; a width of 16 gives 1 segment and
    // a remainder of 8, so the last pixels always take the remainder path.
    segmentCount = (pixelWidth >> 3);
    segRemainder = pixelWidth % SEGMENT_SIZE;
    if (segRemainder == 0) {
      segmentCount--;
      segRemainder = segmentSize;
    }
    inSpan = segmented = lastSeg = false;
    // With no full segment, as for widths up to 8, the first advance goes straight to the
    // remainder.
    if (segmentCount == 0) {
      lastSeg = true;
    }
  }

  boolean computeNormal(int delta) {
    advance();
    return true;
  }

  int getAlphaMask() {
    // Only the alpha byte is set, giving 0xFF000000.
    return -1 << 24;
  }
}
