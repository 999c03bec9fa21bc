/*
 * Draws line sets into the render device's pixel and depth buffers. process and processBuffer read
 * the vertex, index and color arrays from the value array; setMode picks the flat color and loads
 * the device buffers. setupLine then prepares each line's endpoints and colors before drawLine
 * walks it with a Bresenham error term. Depth, and color when the end colors differ, are
 * interpolated along the walk. plotSpan widens each point across the minor axis before writePixel
 * clips and depth-tests it, and each line grows the device's dirty rectangle.
 */
package sylalin.core.awt.s3d;

import sylalin.core.IndexedFloatArray;
import sylalin.core.Material;
import sylalin.core.ValueArray;

/**
 * Rasterizes depth-buffered line sets with a flat color or per-vertex colors.
 */

public class S3DLineSet_Color extends S3DPrimitiveRasterizer {

  private IndexedFloatArray lineSet;
  private float[] lineCoords;
  private float[] lineColors;
  private float[] lineAlphas;
  private int[] lineIndices;
  private int mode = 0;
  private int flatColor = 0xFFFFFFFF;
  private int lineWidth = 1;
  /**
   * Offset that places a wide line's cross-section around the walked pixel.
   */
  private int halfWidth = 0;
  private boolean hasAlphas = false;
  private boolean hasColors = false;
  private int[] bounds;
  private int width;
  private int height;
  private int x0;
  private int y0;
  private float z0;
  private int x1;
  private int y1;
  private float z1;
  private int color0;
  private int color1;
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private int drawnLines = 0;
  private int dx;
  private int dy;
  private int sx;
  private int sy;
  private int twiceMinor;
  private int errStep;
  private int errorTerm;
  private float colR;
  private float colG;
  private float colB;
  private float endColR;
  private float endColG;
  private float endColB;
  private float stepRX;
  private float stepGX;
  private float stepBX;
  private float stepRY;
  private float stepGY;
  private float stepBY;
  private float depthStepX;
  private float depthStepY;
  private boolean varying;
  private boolean varyR;
  private boolean varyG;
  private boolean varyB;

  private final void setupLine(int i) {

    // Two vertex indices per line; vertices are four floats apart, with x and y first and z in the
    // fourth slot, while the third slot is skipped.
    int k = i << 1;

    int n = lineIndices[k++] << 2;
    int m = lineIndices[k] << 2;

    // Adding 0.4999 rounds non-negative coordinates to the nearest pixel, with exact halves going
    // down.
    x0 = (int) (lineCoords[n++] + 0.4999f);
    y0 = (int) (lineCoords[n++] + 0.4999f);
    z0 = lineCoords[++n];
    x1 = (int) (lineCoords[m++] + 0.4999f);
    y1 = (int) (lineCoords[m++] + 0.4999f);
    z1 = lineCoords[++m];

    // Per-line end colors: six floats holding start and end red, green and blue in 0 to 1, packed
    // as opaque ARGB.
    if (hasAlphas) {
      k = i * 6;
      colR = lineAlphas[k++];
      colG = lineAlphas[k++];
      colB = lineAlphas[k++];
      color0 = 0xff000000 + ((int) (colR * 255) << 16)
              + ((int) (colG * 255) << 8) + (int) (colB * 255);
      endColR = lineAlphas[k++];
      endColG = lineAlphas[k++];
      endColB = lineAlphas[k];

      color1 = 0xff000000 + ((int) (endColR * 255) << 16)
              + ((int) (endColG * 255) << 8) + (int) (endColB * 255);
    } else if (hasColors) {
      k = i * 3;
      colR = lineColors[k++];
      colG = lineColors[k++];
      colB = lineColors[k];
      color0 = 0xff000000 + ((int) (colR * 255) << 16)
              + ((int) (colG * 255) << 8) + (int) (colB * 255);
    } else {
      color0 = flatColor;
    }
    minX = (x0 < x1) ? x0 : x1;
    maxX = (x0 > x1) ? x0 : x1;
    minY = (y0 < y1) ? y0 : y1;
    maxY = (y0 > y1) ? y0 : y1;

    drawLine(x0, y0, z0, x1, y1, z1, color0, color1);

    // The dirty rectangle only grows, padded by the line width so the widened pixels are covered.
    bounds[0] = ((minX - lineWidth) < bounds[0]) ? minX - lineWidth : bounds[0];
    bounds[1] = ((minY - lineWidth) < bounds[1]) ? minY - lineWidth : bounds[1];
    bounds[2] = ((maxX + lineWidth) > bounds[2]) ? maxX + lineWidth : bounds[2];
    bounds[3] = ((maxY + lineWidth) > bounds[3]) ? maxY + lineWidth : bounds[3];

  }

  final void drawLine(int x0, int y0, float z0, int x1, int y1, float z1, int color0, int color1) {

    dx = x1 - x0;
    if (dx < 0) {
      dx = -dx;
    }
    dy = y1 - y0;
    if (dy < 0) {
      dy = -dy;
    }
    // A line whose two ends round to the same pixel draws nothing and is not counted.
    if (dx + dy == 0) {
      return;
    }
    sx = x0 > x1 ? -1 : 1;
    sy = y0 > y1 ? -1 : 1;

    // Each axis move shifts the interpolants by 1 / (dx + dy) of the total change, so after dx
    // horizontal and dy vertical moves they reach the end value; dx = 4, dy = 2 and a depth change
    // of 6 give 1 per move on each axis.
    float denom = (dx + dy);
    float dmx = (dx == 0) ? 0 : ((1) / denom);
    float dmy = (dy == 0) ? 0 : ((1) / denom);

    // Only the per-line end-color case can vary, and only channels whose ends differ get steps.
    if (hasAlphas) {
      varyR = colR != endColR;
      varyG = colG != endColG;
      varyB = colB != endColB;
      varying = (varyR || varyG || varyB);
    } else {
      varying = false;
    }

    if (varying) {
      // Interpolation restarts from the packed endpoint colors, so the channels now run from 0 to
      // 255 rather than 0 to 1.
      colR = (color0 >> 16) & 0xFF;
      if (varyR) {
        endColR = (color1 >> 16) & 0xFF;
        stepRX = dmx * (endColR - colR);
        stepRY = dmy * (endColR - colR);
      }
      colG = (color0 >> 8) & 0xFF;
      if (varyG) {
        endColG = (color1 >> 8) & 0xFF;
        stepGX = dmx * (endColG - colG);
        stepGY = dmy * (endColG - colG);
      }
      colB = color0 & 0xFF;
      if (varyB) {
        endColB = color1 & 0xFF;
        stepBX = dmx * (endColB - colB);
        stepBY = dmy * (endColB - colB);
      }
    }

    denom = z1 - z0;
    depthStepX = denom * dmx;
    depthStepY = denom * dmy;

    // Shallow lines step x at every pixel; the bias is the depth change of one x step, at least
    // 0.0001, and writePixel adds it to z before the test and stores the sum.
    if (dx >= dy) {
      steep = false;
      depthBias = depthStepX > 0 ? depthStepX : -depthStepX;
      if (depthBias < 1e-7) {
        depthBias = .0001f;
      }
      // Bresenham error term in doubled units: starting at 2dy - dx, a positive term takes a
      // diagonal step and adds 2dy - 2dx, otherwise a straight step adds 2dy.
      twiceMinor = dy << 1;
      errStep = twiceMinor - (dx << 1);
      errorTerm = twiceMinor - dx;
      // dx counts down to -1, so dx + 1 pixels are plotted, both ends included.
      while (dx >= 0) {
        if (varying) {
          plotRgb(x0, y0, z0, (int) colR, (int) colG, (int) colB);
        } else {
          plotSpan(x0, y0, z0, color0);
        }
        if (errorTerm > 0) {
          x0 += sx;
          y0 += sy;
          errorTerm += errStep;
          z0 += depthStepX;
          z0 += depthStepY;

          if (varying) {
            if (varyR) {
              colR += stepRX;
              colR += stepRY;
            }
            if (varyG) {
              colG += stepGX;
              colG += stepGY;
            }
            if (varyB) {
              colB += stepBX;
              colB += stepBY;
            }
          }
        } else {
          x0 += sx;
          errorTerm += twiceMinor;
          z0 += depthStepX;
          if (varying) {
            if (varyR) {
              colR += stepRX;
            }
            if (varyG) {
              colG += stepGX;
            }
            if (varyB) {
              colB += stepBX;
            }
          }
        }
        --dx;
      }
    } else {
      // Steep lines mirror the shallow case with the roles of x and y swapped.
      steep = true;
      depthBias = depthStepY > 0 ? depthStepY : -depthStepY;
      if (depthBias < 1e-7) {
        depthBias = .0001f;
      }
      twiceMinor = dx << 1;
      errStep = twiceMinor - (dy << 1);
      errorTerm = twiceMinor - dy;
      while (dy >= 0) {
        if (varying) {
          plotRgb(x0, y0, z0, (int) colR, (int) colG, (int) colB);
        } else {
          plotSpan(x0, y0, z0, color0);
        }
        if (errorTerm > 0) {
          x0 += sx;
          y0 += sy;
          errorTerm += errStep;
          z0 += depthStepX;
          z0 += depthStepY;
          if (varying) {
            if (varyR) {
              colR += stepRX;
              colR += stepRY;
            }
            if (varyG) {
              colG += stepGX;
              colG += stepGY;
            }
            if (varyB) {
              colB += stepBX;
              colB += stepBY;
            }
          }
        } else {
          y0 += sy;
          errorTerm += twiceMinor;
          z0 += depthStepY;
          if (varying) {
            if (varyR) {
              colR += stepRY;
            }
            if (varyG) {
              colG += stepGY;
            }
            if (varyB) {
              colB += stepBY;
            }
          }
        }
        --dy;
      }
    }
    drawnLines++;
  }

  protected final void setMode(int mode) {
    // The flat color comes from the material's emissive color when it has one, otherwise it is
    // opaque white.
    Material mat = target.material;
    boolean lightsOn = mat != null && mat.emissiveColor != null && mat.emissiveColor.getValue() != null;

    if (lightsOn) {
      float[] c = mat.emissiveColor.getValue();
      flatColor = 0xff000000 + ((int) (c[0] * 255) << 16)
              + ((int) (c[1] * 255) << 8) + (int) (c[2] * 255);

    } else {
      flatColor = 0xFFFFFFFF;
    }

    this.mode = mode;
    loadBuffers();
  }

  protected final void loadBuffers() {
    // bounds refers to the device's own dirty rectangle array, so the updates in setupLine change
    // it directly.
    bounds = device.dirtyRect;
    width = device.width;
    height = device.height;
  }

  private final void writePixel(int x, int y, float z, int plotColor) {
    // Pixels outside the device are dropped; a pixel is written only if its biased depth is
    // greater than the stored one.
    if (x >= 0 && x < width && y >= 0 && y < height) {
      int wp = x + y * width;
      if (z + depthBias > device.depthBuffer[wp]) {
        device.depthBuffer[wp] = z + depthBias;
        device.pixels[wp] = plotColor;
      }
    }
  }

  public int process(ValueArray valueArray, int mode) {
    lineSet = (IndexedFloatArray) valueArray;
    lineCoords = lineSet.vertices;
    lineIndices = lineSet.indices;
    // offset gives the number of lines, drawn in order from 0.
    int liSz = lineSet.offset;
    lineColors = lineSet.weights;
    lineAlphas = lineSet.scratch;
    hasAlphas = lineAlphas != null;
    hasColors = lineColors != null;
    // Line width is the scale rounded to the nearest integer.
    lineWidth = (int) (lineSet.scale + 0.4999f);
    halfWidth = lineWidth >> 1;
    setMode(mode);
    for (int i = 0; i < liSz; i++) {
      setupLine(i);
    }
    return -1;
  }

  /**
   * Process a buffer of lines
   *
   * @param valueArray - containing single value array
   * @param indices    - containing indices
   * @param count      - number of indices
   * @param mode       - rendering mode
   * @return - -1
   */
  public int processBuffer(ValueArray valueArray, int[] indices, int count, int mode) {
    lineSet = (IndexedFloatArray) valueArray;
    lineCoords = lineSet.vertices;
    lineIndices = lineSet.indices;
    lineColors = lineSet.weights;
    lineAlphas = lineSet.scratch;
    hasAlphas = lineAlphas != null;
    hasColors = lineColors != null;
    lineWidth = (int) (lineSet.scale + 0.4999f);
    halfWidth = lineWidth >> 1;
    setMode(mode);
    // Here indices lists line numbers, each passed to setupLine.
    for (int i = 0; i < count; i++) {
      setupLine(indices[i]);
    }
    return -1;
  }

  boolean steep;

  private final void plotRgb(int x, int y, float z, int r, int g, int b) {
    plotSpan(x, y, z, 0xff000000 + (r << 16) + (g << 8) + b);
  }

  float depthBias;

  /**
   * A width above one spreads the point across the minor axis, so a steep line widens in x and a
   * shallow one in y; lineWidth 3 covers one pixel before to one after, and lineWidth 4 covers two
   * before to one after.
   */
  private final void plotSpan(int x0, int y0, float z, int color) {
    if (lineWidth == 1) {
      writePixel(x0, y0, z, color);
    } else {
      if (steep) {
        int start = x0 - halfWidth, end = start + lineWidth;
        for (x0 = start; x0 < end; ++x0) {
          writePixel(x0, y0, z, color);
        }
      } else {
        int start = y0 - halfWidth, end = start + lineWidth;
        for (y0 = start; y0 < end; ++y0) {
          writePixel(x0, y0, z, color);
        }
      }
    }
  }
}
