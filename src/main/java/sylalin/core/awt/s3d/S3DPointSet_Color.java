/*
 * Draws point sets as depth-tested squares into the render device's buffers. process and
 * processBuffer read positions, optional per-point colors and the point size from the value array,
 * and setMode picks the flat color and loads the device buffers. drawPoint then rejects points
 * fully off screen and grows the dirty rectangle, and plotPoint fills the square.
 */
package sylalin.core.awt.s3d;

import sylalin.core.FloatArray;
import sylalin.core.Material;
import sylalin.core.ValueArray;

/**
 * Rasterizes depth-buffered points with a flat color or per-vertex colors.
 */
public class S3DPointSet_Color extends S3DPrimitiveRasterizer {
  private float[] pointCoords;
  private float[] pointColors;
  private int mode;
  private int flatColor;
  private int pointSize = 1;
  private int halfSize = 0;
  private boolean hasColors = false;
  private int[] bounds;
  private int width;
  private int height;

  protected final void setMode(int mode) {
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

  private final void drawPoint(int idx) {
    // Four floats per point, with x and y first and z in the fourth slot.
    int k = idx << 2;
    int x = (int) (pointCoords[k++] + 0.4999f);
    int y = (int) (pointCoords[k++] + 0.4999f);
    float z = pointCoords[++k];

    // Rejects a point whose square lies entirely beyond one side of the device; partly visible
    // squares are clipped per pixel in plotPoint.
    if ((x + halfSize < 0) || (y + halfSize < 0) || (x - halfSize >= width) || (y - halfSize >= height)) {
      return;
    }

    // Per-point colors, three floats each in 0 to 1, overwrite flatColor for this point.
    if (hasColors) {
      k = idx * 3;
      flatColor = 0xff000000 + ((int) (pointColors[k++] * 255) << 16)
              + ((int) (pointColors[k++] * 255) << 8) + (int) (pointColors[k] * 255);
    }
    plotPoint(x, y, z, flatColor);
    bounds[0] = (((x - halfSize) < bounds[0]) ? (x - halfSize) : bounds[0]);
    bounds[2] = (((x + halfSize) > bounds[2]) ? (x + halfSize) : bounds[2]);

    bounds[1] = (((y - halfSize) < bounds[1]) ? (y - halfSize) : bounds[1]);
    bounds[3] = (((y + halfSize) > bounds[3]) ? (y + halfSize) : bounds[3]);

  }

  final void plotPoint(int x, int y, float z, int plotColor) {
    // wp starts at the square's top-left pixel: with pointSize 3 and halfSize 1 the square spans x
    // - 1 to x + 1, and with pointSize 2 it spans x - 1 to x.
    int wp = x + (y * width);

    if (halfSize > 0) {
      wp -= (halfSize + (width * halfSize));
    }
    for (int i = 0; i < pointSize; i++) {
      int xx = (x - halfSize);
      for (int j = 0; j < pointSize; j++) {
        // The column test keeps the square from wrapping into a neighbouring row, and the index
        // test drops rows above or below the buffer; a larger z wins, with no bias.
        if (xx >= 0 &&
                xx < width &&
                wp >= 0 &&
                wp < device.pixels.length &&
                z > device.depthBuffer[wp]) {
          device.depthBuffer[wp] = z;
          device.pixels[wp] = plotColor;
        }
        wp++;
        xx++;
      }
      // Moves wp back to the square's left column on the next row.
      wp = wp - pointSize + width;
    }
  }

  protected final void loadBuffers() {
    bounds = device.dirtyRect;
    width = device.width;
    height = device.height;
  }

  /**
   * Process a value array.
   *
   * @param valueArray - containing single value array
   * @param mode       - rendering mode
   * @return - -1
   */
  public int process(ValueArray valueArray, int mode) {
    FloatArray fa = (FloatArray) valueArray;
    // count gives the number of points, drawn in order from 0.
    int pointCount = fa.count;
    pointCoords = fa.vertices;
    pointColors = fa.scratch;
    hasColors = pointColors != null;
    // Point size is the scale rounded to the nearest integer.
    pointSize = (int) (fa.scale + 0.4999f);
    halfSize = pointSize >> 1;
    setMode(mode);

    for (int i = 0; i < pointCount; i++) {
      drawPoint(i);
    }
    return -1;
  }

  /**
   * Process a buffer of points
   *
   * @param valueArray - containing single value array
   * @param indices    - containing indices
   * @param count      - number of indices
   * @param mode       - rendering mode
   * @return - -1
   */
  public int processBuffer(ValueArray valueArray, int[] indices, int count, int mode) {
    FloatArray fa = (FloatArray) valueArray;
    pointCoords = fa.vertices;
    pointColors = fa.scratch;
    hasColors = pointColors != null;
    pointSize = (int) (fa.scale + 0.4999f);
    halfSize = pointSize >> 1;
    setMode(mode);

    for (int i = 0; i < count; i++) {
      drawPoint(indices[i]);
    }
    return -1;
  }
}
