/*
 * Software rasteriser back end that keeps a packed RGB frame, a float depth buffer and a saved
 * background, and shows them on an AWT component through a MemoryImageSource. isShadowed starts a
 * frame: it builds the buffers lazily or after a size or mode change, restores depth and pixels
 * from their saved copies and resets the dirty rectangle. The project methods turn model points
 * into screen x, screen y, z/w and 1/w; most do this in place and use a per-vertex flag to mark
 * points already done. isLit runs post effects, anti-aliasing and blur. isValid presents the
 * frame: it draws the overlay, scales up in double-size mode and sends a partial or full image
 * update before painting onto the component.
 */
package sylalin.core.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Enumeration;
import java.util.Hashtable;

import sylalin.core.FloatArray;
import sylalin.core.IndexedFloatArray;
import sylalin.core.ObjectCache;
import sylalin.core.PostRenderEffect;
import sylalin.core.TextureMap;
import sylalin.core.TriangleArray;
import sylalin.core.ValueArray;
import sylalin.core.awt.filter.AntiAliaseFilter_orig;
import sylalin.core.awt.filter.BackgroundFilter;
import sylalin.core.awt.filter.SmoothFilter;

/**
 *  A software render device.
 *
 */
public class S3DRenderDevice extends AbstractRenderer {
    public S3DRenderDevice() {}

    /**
     * False until initBuffers succeeds; reset() clears it so isShadowed rebuilds the buffers on
     * its next call.
     */
    protected boolean initialized = false;

    /**
     * Image backed by pixelSource, so it shows renderPixels; it is drawn onto the buffer or
     * overlay image.
     */
    public Image frameImage;

    // we have raw access to the pixels
    protected MemoryImageSource pixelSource;
    /**
     * Image the overlay path draws into; it is shown instead of bufferImage while overlayEnabled
     * is true.
     */
    protected Image offscreenImage;
    protected Graphics offscreenGraphics;
    /**
     * Working frame of width * height packed RGB ints at render resolution; context.indices also
     * points here for direct overlay writes.
     */
    public int[] pixels;
    /**
     * Array handed to pixelSource. Without double size it is the same array as pixels; with it, it
     * has four times as many entries and is filled from pixels by flushToScreen or postProcess.
     */
    public int[] renderPixels;
    protected int[] scratchPixels;
    /**
     * Background that isShadowed copies into pixels at the start of each frame; render and
     * setRenderMode refill it.
     */
    public int[] savedPixels;
    /**
     * One float per pixel, reset every frame, row by row, from depthRowBuffer.
     */
    public float[] depthBuffer;
    /**
     * One row of depth values used as the clear template; initBuffers leaves it all zeros.
     */
    protected float[] depthRowBuffer;
    /**
     * Bounding box of the pixels touched this frame, as minX, minY, maxX, maxY.
     */
    public int[] dirtyRect = new int[4];
    /**
     * The last frame's box, joined with the current one so areas cleared this frame are also sent.
     */
    protected int[] previousDirtyRect = new int[4];
    
    // count of partial pixel updates between full refreshes
    protected int frameCounter;
    /**
     * Number of partial updates allowed before isValid forces a full one; frameLimit - 2 is also
     * the value frameCountdown gets when a full refresh is wanted.
     */
    protected int frameLimit = 100;

    /**
     * Set by initBuffers from os.name; when true, every frame is sent as a full update.
     */
    boolean isMac = false;

    /**
     * Display-size image that receives frameImage and post-effect drawing; it is shown when the
     * overlay is off.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /** The pixel the multi-mesh rasterizer is filling, shared with its blending stage. */
    public int pixelIndex;

    /**
     * Active double-size mode; it only changes inside initBuffers, taking the value of
     * pendingDoubleSize.
     */
    boolean doubleSize;
    /**
     * Set by updateState so the next isShadowed call rebuilds the buffers even when the component
     * size is unchanged.
     */
    boolean needsResize;
    boolean pendingDoubleSize;
    /**
     * Smoothing request; unlike pendingDoubleSize it is read directly each frame, so it takes
     * effect without a rebuild.
     */
    boolean pendingSmooth;
    /**
     * Size the buffers were built for; isShadowed rebuilds when width or height no longer match.
     */
    int lastWidth, lastHeight;

    /**
     * Counts full updates since the last refresh request; isValid allows partial updates only once
     * it reaches 100.
     */
    int frameCountdown = 0;
 
    /**
     * True when the current frame draws through offscreenImage; recomputed at the top of isValid
     * from context.counts[3].
     */
    boolean overlayEnabled = false;
    /**
     * overlayEnabled of the previous frame; used to skip the background restore and to clear the
     * buffer once when the overlay ends.
     */
    boolean wasOverlay = false;
    
    private Font regularFont = new Font("Dialog", Font.PLAIN, 12);
    private Font boldFont = new Font("Dialog", Font.BOLD, 12);
    private float[] floatBuffer;
   
    private int[] backdropBuffer;
 
    /**
     * Row distances back from context.counts[0], one for each gradient line drawn by isValid.
     */
    private int[] levelOffsets = {23, 29, 34};
    private int[] levelOffsetsCopy = {23, 29, 34};

    /**
     * 98 opaque colours whose red channel falls from 255; built on first use in isValid.
     */
    private int[] gradientPalette;

    private int minimumScale = 1;
    
    Color currentColor = new Color(0, 0, 0);
    BackgroundFilter backgroundFilter;
    /**
     * Maps each source ValueArray to its ObjectFlagList of copies; see getCachedNode.
     */
    private Hashtable nodeCache = new Hashtable();
    
    /**
     *  Transforms the given list of points by the given matrix
     */
    public void transformPoints(float[] matrix, float[] source,
            float[] dest, int count) {

        // The matrix is read as a column-major 3x4 block: entries 0-2, 3-5 and 6-8 are the columns
        // of the linear part and 9-11 the translation. For example, identity with translation (1,
        // 2, 3) maps point (0, 0, 0) to (1, 2, 3, 1).
        float m00 = matrix[0];
        float m01 = matrix[3];
        float m02 = matrix[6];
        float m03 = matrix[9];
        float m10 = matrix[1];
        float m11 = matrix[4];
        float m12 = matrix[7];
        float m13 = matrix[10];
        float m20 = matrix[2];
        float m21 = matrix[5];
        float m22 = matrix[8];
        float m23 = matrix[11];

        float x, y, z;
        // Source is packed three floats per point and dest four, so the two cursors advance at
        // different rates; dest must hold 4 * count floats.
        int p = 0;
        int pe = 0;
        for (int i = 0; i < count; i++) {
            x = source[pe++];
            y = source[pe++];
            z = source[pe++];
            dest[p++] = x * m00 + y * m01 + z * m02 + m03;
            dest[p++] = x * m10 + y * m11 + z * m12 + m13;
            dest[p++] = x * m20 + y * m21 + z * m22 + m23;
            // The fourth slot is fixed at 1 so dest matches the four-float layout that
            // projectPoints reads and skips.
            dest[p++] = 1.0f;
        }
    }
    
    /**
     *  Fills a rectangle with the given colour, either directly in the pixel
     *  buffer or on the buffer graphics.
     */
    private void fillPixelRect(int px, int py, int w, int h, int rgb) {
        // Without the overlay, drawing goes through AWT on the buffer image. With it, pixels are
        // written straight into the array, using context.counts[2] as the row stride.
        if (!overlayEnabled) {
            // The alpha byte is dropped, so 0xffff0000 becomes Color(255, 0, 0) and -16777216
            // (0xFF000000) becomes Color(0, 0, 0).
            currentColor = new Color((rgb >> 16) & 0xFF,
                    (rgb >> 8) & 0xFF, rgb & 0xFF);
            bufferGraphics.setColor(currentColor);
            bufferGraphics.fillRect(px, py, w, h);
            return;
        }
        
        int right = px + w;
        int bottom = py + h;
        // Each pixel whose index falls outside 0..length-1 is skipped, so a rectangle partly above
        // or below the array is clipped instead of throwing.
        int length = context.indices.length;
        int stride = context.counts[2];

        for (int y = py; y < bottom; y++) {
            int row = y * stride;

            for (int x = px; x < right; x++) {
                int index = row + x;
                
                if (index < length && index >= 0) context.indices[index] = rgb;
            }
        }
    }

    /**
     *  Selects the background filter for the given texture, or drops it
     *  and clears the saved background when the texture is null.
     */
    public void render(TextureMap texMap, boolean _notFinal) {
        String func;

        if (texMap == null) {
            backgroundFilter = null;
            // The saved background goes back to the clear colour, so no old image stays.
            for (int i = 0; i < pixelCount; i++) {
                savedPixels[i] = clearColor;
            }
            // With frameLimit at 100 this sets 98, so isValid sends two more full updates before
            // partial updates can resume, and the whole new background reaches the screen.
            frameCountdown = frameLimit - 2;
            return;    
        }
        
        // width and height hold the render size. A texture that matches them exactly
        // picks a filter by format, and any other size picks a scaling variant chosen by
        // _notFinal.
        if (width == texMap.width && height == texMap.height) {
            // Same size: formats 2 and 4 pick Background0 and any other format picks Background1;
            // other sizes pick Background2 when _notFinal is set and Background3 otherwise.
            func = (texMap.format == 2 || texMap.format == 4) ? "0" : "1";
        } else {
            func = _notFinal ? "2" : "3";
        }

        // The digit is appended to the package prefix to form a class name, which is fetched
        // through ObjectCache and cast to BackgroundFilter.
        backgroundFilter = (BackgroundFilter) ObjectCache.getInstance(
                "sylalin.core.awt.filter.Background" + func);

        // When no instance comes back, savedPixels and frameCountdown keep their previous values.
        if (backgroundFilter == null) return;
        // apply receives savedPixels, the array that isShadowed copies into pixels each frame, so
        // this runs once per change and not once per frame.
        backgroundFilter.apply(savedPixels, width, height, texMap, clearColor);
        frameCountdown = frameLimit - 2;
    }
    
    /**
     *  Projects all the vertices of the given face set. Projected vertices
     *  are stored in the original slot in the vertex list.
     */
    public void projectFaceVertices(TriangleArray vertices, int[] allFaces, int faceCount) {
        // With no faces, the projection matrix is not even fetched.
        if (faceCount == 0) return;
        float[] vList = vertices.vertices;
        int[] faceList = vertices.indices;
        boolean[] flags = vertices.selected;
        int j;

        float halfW = width * 0.5f;
        float halfH = height * 0.5f;
        int pos2;
        float[] projection = getProjectionMatrix();

        // Cache the projection matrix values locally for readability...
        float m0 = projection[0];
        float m4 = projection[4];
        float m8 = projection[8];
        float m12 = projection[12];
        float m1 = projection[1];
        float m5 = projection[5];
        float m9 = projection[9];
        float m13 = projection[13];
        float m2 = projection[2];
        float m6 = projection[6];
        float m10 = projection[10];
        float m14 = projection[14];
        float m3 = projection[3];
        float m7 = projection[7];
        float m11 = projection[11];
        float m15 = projection[15];

        for (int i = 0; i < faceCount; i++) {
            // Each face is three consecutive entries in indices, so face f starts at f * 3.
            j = allFaces[i] * 3;
            int k = 0;
            do {
                int q = faceList[j++];

                // Inside a do-while, continue jumps to the ++k test, so a vertex already projected
                // still counts as one of the three; j has already moved past it.
                if (flags[q]) continue;
                // Vertices are stored four floats apart, so vertex q starts at q * 4.
                pos2 = q << 2;

                // Cache these x,y,z values locally for readability...
                float x = vList[pos2];
                float y = vList[pos2 + 1];
                float z = vList[pos2 + 2];

                // The matrix is column-major with the translation in 12, 13 and 14; w comes from
                // the bottom row.
                float ux = m0 * x + m4 * y + m8*z + m12;
                float uy = m1 * x + m5 * y + m9*z + m13;
                float uz = m2 * x + m6 * y + m10*z + m14;
                float w = m3 * x + m7 * y + m11*z + m15;
                // When w is 0, wi becomes infinite and that spreads to every output of this
                // vertex.
                float wi = 1 / w;                
                // Maps normalized x from -1..1 to 0..width, then shifts by offsetX. For example,
                // width = 320 and ux*wi = 0.5 give 1.5 * 160 = 240 before the offset.
                w = (1 + ux * wi) * halfW + offsetX;
                // Screen y grows downward, so normalized y is negated: ux*wi = 1 lands on row 0
                // and -1 lands on row height.
                ux = (1 - uy * wi) * halfH + offsetY;
                // The outputs replace the input: z/w goes into the third slot as depth, and 1/w
                // into the fourth.
                uy = uz * wi;
                uz = wi; 
                vList[pos2] = w;
                pos2++;
                vList[pos2] = ux;
                pos2++;
                vList[pos2] = uy;
                pos2++;
                vList[pos2] = uz;
                // The flag keeps a vertex shared by several faces from being projected again;
                // since its input was overwritten, a second pass would transform screen
                // coordinates. The flags are never cleared in this method.
                flags[q] = true;
            } while (++k < 3);
        }
    }

    /**
     *  Clears the in-use flags of every cached node copy.
     */
    private void resetVisitedFlags() {
        // Only the flags are cleared; the cached copies stay in the table for reuse.
        ObjectFlagList transVertices;
        Enumeration e = nodeCache.keys();
        
        while (e.hasMoreElements()) {
            transVertices = (ObjectFlagList) nodeCache.get(e.nextElement());
            boolean[] flags = transVertices.flags;
            int k = flags.length;

            while (k-- > 0) {
                flags[k] = false;
            }
        }
    }

    /**
     * Requests new double-size and smoothing modes; the buffers are rebuilt
     * before the next frame.
     */
    public void updateState(boolean _doubleSize, boolean _smooth) {
        // The double-size request waits for initBuffers, while the smoothing request applies as
        // soon as it is stored.
        pendingDoubleSize = _doubleSize;
        needsResize = true;
        pendingSmooth = _smooth;
    }
    
    /**
     *  Projects the given list of points using the 4x4 matrix into the given
     *  vertex list
     */
    public void projectPoints(float vList2[], float vList[], int i) {
        // Unlike the other project methods, this writes into a separate array and checks no flags,
        // so every one of the i points is projected on each call.
        float halfW = width * 0.5f;
        float halfH = height * 0.5f;
        float[] pro = getProjectionMatrix();
        // Cache the projection matrix values locally for readability...
        float m0 = pro[0];
        float m4 = pro[4];
        float m8 = pro[8];
        float m12 = pro[12];
        float m1 = pro[1];
        float m5 = pro[5];
        float m9 = pro[9];
        float m13 = pro[13];
        float m2 = pro[2];
        float m6 = pro[6];
        float m10 = pro[10];
        float m14 = pro[14];
        float m3 = pro[3];
        float m7 = pro[7];
        float m11 = pro[11];
        float m15 = pro[15];

        int j = 0;
        int k = 0;

        for (int l = 0; l < i; l++) {
            // Cache these x,y,z values locally for readability...
            float x = vList2[j++];
            float y = vList2[j++];
            float z = vList2[j++];
            // The fourth source float is skipped, matching the 1 that transformPoints writes.
            j++;
            float ux = m0 * x + m4 * y + m8*z + m12;
            float uy = m1 * x + m5 * y + m9*z + m13;
            float uz = m2 * x + m6 * y + m10*z + m14;
            float w = m3 * x + m7 * y + m11*z + m15;
            float wi = 1 / w;                
            w = (1 + ux * wi) * halfW + offsetX;
            ux = (1 - uy * wi) * halfH + offsetY;
            uy = uz * wi;
            uz = wi;                                
            // The output layout matches the in-place methods: screen x, screen y, z/w and 1/w,
            // four floats per point.
            vList[k++] = w;
            vList[k++] = ux;
            vList[k++] = uy;
            vList[k++] = uz;
        }
    }
    
    /**
     *  Pushes the rendered frame, with any overlay, to the component.
     */
    public boolean isValid() {
        // overlayEnabled is recomputed for this frame, and the old value is kept for the restore
        // in isShadowed and the clear further down.
        wasOverlay = overlayEnabled;
        overlayEnabled = false;

        if (context.counts[3] == 1) {

            // create an image we will draw on top of the frame image
            if (offscreenGraphics == null) {
                // The graphics is created once and dropped by initBuffers when the images are
                // rebuilt.
                offscreenGraphics = offscreenImage.getGraphics();
            }

            if (offscreenGraphics != null) {
                overlayEnabled = true;
            }
        }

        // Direct overlay writes in fillPixelRect go through context.indices, so it normally points
        // at the frame.
        context.indices = pixels;
        
        if (context.counts[4] < 99) {
            // Below 99 the indices point to a small separate array, so direct writes do not reach
            // the frame; the counts[3] branch further down points them back at pixels.
            context.indices = new int[13];
        } else if (context.counts[4] != 99) {
            if (backdropBuffer == null) {
                // Built once per buffer set; initBuffers sets it to null, so after a rebuild its
                // length follows the new counts[2].
                backdropBuffer = new int[context.counts[2]];

                for (int k = backdropBuffer.length; --k >= 0;) {
                    backdropBuffer[k] = 0xFF000000;
                }
                
                gradientPalette = new int[98];

                for (int i = gradientPalette.length; --i >= 0; ) {
                    // Entry i has red 255 - (int)(i * 2.602), with green and blue at zero: entry 0
                    // is 255 and entry 97 is 255 - 252 = 3.
                    gradientPalette[i] = (255 - (int)(i * 2.602f)) << 16 | 0xff000000;
                }
            }

            // Runs only when counts[3] is not 1 and counts[1] and counts[2] are large enough for
            // the 30 rows and the gradient below; counts[2] serves as the row stride.
            if (context.counts[3] != 1 && context.counts[1] > 45 && context.counts[2] > 36) {
                // The start is 16 strides before counts[0]; each of the 30 passes moves one stride
                // back and stops writing once the offset is no longer positive.
                int offset = context.counts[0]
                        - context.counts[2] - context.counts[2] * 15;

                for (int row = 10; row < 40; row++) {
                    if (offset > 0) {
                        if (overlayEnabled) {
                            // With the overlay, the row is copied from the black backdrop into the
                            // array; without it, a line is drawn on the buffer image instead, e.g.
                            // at y 224 down to 195 when counts[1] is 240.
                            System.arraycopy(backdropBuffer,
                                0, context.indices,
                                offset, context.counts[2]);
                        }
                        else {
                            bufferGraphics.setColor(Color.black);
                            bufferGraphics
                                .drawLine(0, context.counts[1] - row - 6,
                                    context.counts[2],
                                    context.counts[1] - row - 6);
                        }

                        offset -= context.counts[2];
                    }
                }

                // i is the right end of each gradient run and j its left limit, kept at 0 or
                // above; with counts[2] = 320, i = 282 and j = 184, so 98 palette entries are
                // written from right to left.
                int i = context.counts[2] - 38;
                int j = i - 98;

                if (j < 0) {j = 0;}

                if (i > 0) {

                    // Levels are visited from the last offset to the first, and the loop stops at
                    // the first offset that is not below counts[1].
                    for (int level = levelOffsets.length; --level >= 0;) {
                        if (context.counts[1] > levelOffsets[level]) {
                            int start = i + context.counts[0] -
                                    levelOffsets[level] * context.counts[2];

                            // k counts up from 0 while l counts down, so k stays below i - j,
                            // which is at most 98, the palette length.
                            for (int k = 0, l = i; l > j; l--) {
                                if (overlayEnabled) {
                                    context.indices[start--] = gradientPalette[k++];
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }

                // With counts[3] now 2, the pattern section below draws with no centring shift.
                context.counts[3] = 2;
            }
        }

        if (context.counts[3] > 0) {
            int byteNum = 0;
            int dx = 0;
            int dy = 0;
            context.indices = pixels;

            // With counts[3] equal to 1, the pattern is shifted toward the middle: dx = 18 +
            // counts[2] / 2 - 117, so counts[2] = 320 gives dx = 61 and the first group starts at
            // 320 - 18 - 61 = 241; otherwise it stays against the right and bottom edges.
            if (context.counts[3] == 1) {
                dx = 18 + (context.counts[2] >> 1) - 117;
                dy = 34 + (context.counts[1] >> 1) - 57;
            }

            byteNum = context.counts[2] - 18 - dx;
            int k4 = context.counts[1] - 34 - dy;
            // Each call paints over earlier ones at the same spot, so the order of these fixed
            // rectangles decides the final pattern; the first fill lays down a block and later
            // ones overwrite parts of it.
            fillPixelRect(byteNum, k4, 13, 12, 0xffff0000);
            fillPixelRect(byteNum, k4, 11, 3, -16777216);
            fillPixelRect(byteNum + 5, k4 + 5, 5, 5, -16777216);
            fillPixelRect(byteNum + 10, k4 + 5, 1, 5, 0xff770000);
            fillPixelRect(byteNum + 6, k4 + 10, 4, 1, 0xff770000);
            fillPixelRect(byteNum, k4 + 11, 1, 1, 0xff770000);
            fillPixelRect(byteNum + 10, k4, 1, 3, 0xff770000);
            fillPixelRect(byteNum + 11, k4 - 1, 2, 1, 0xff770000);
            fillPixelRect(byteNum, k4 + 3, 1, 1, 0xff770000);
            fillPixelRect(byteNum + 12, k4 + 11, 1, 1, 0xff770000);
            fillPixelRect(byteNum + 1, k4 + 3, 9, 1, 0xffbd0000);
            fillPixelRect(byteNum + 6, k4 + 4, 4, 1, 0xffbd0000);
            context.copyrightLines[4] = "http://www."
                + context.copyrightLines[5].substring(0, 7).toLowerCase() + ".com";
            // The second group sits 15 columns to the left of the first, at counts[2] - 33 - dx.
            byteNum = context.counts[2] - 33 - dx;
            k4 = context.counts[1] - 34 - dy;
            fillPixelRect(byteNum, k4, 11, 12, 0xffff0000);
            fillPixelRect(byteNum, k4 + 1, 8, 4, -16777216);
            fillPixelRect(byteNum, k4 + 5, 2, 1, -16777216);
            fillPixelRect(byteNum, k4 + 6, 5, 4, -16777216);
            fillPixelRect(byteNum, k4 - 1, 10, 1, 0xff770000);
            fillPixelRect(byteNum - 1, k4, 1, 1, 0xff770000);
            fillPixelRect(byteNum - 1, k4 + 11, 1, 1, 0xff770000);
            fillPixelRect(byteNum + 10, k4 + 11, 1, 1, 0xff770000);
            fillPixelRect(byteNum + 10, k4, 1, 1, 0xff770000);
            fillPixelRect(byteNum, k4 + 10, 5, 1, 0xff770000);
            fillPixelRect(byteNum + 4, k4 + 6, 1, 5, 0xff770000);
            fillPixelRect(byteNum + 2, k4 + 4, 6, 1, 0xff770000);
            fillPixelRect(byteNum + 1, k4 + 5, 1, 1, 0xff770000);

            // The remaining groups reach as far as 92 columns in from the right edge, so they are
            // drawn only when counts[2] is above 93.
            if (context.counts[2] > 93) {
                byteNum = context.counts[2] - 48 - dx;
                k4 = context.counts[1] - 34 - dy;
                fillPixelRect(byteNum, k4, 1, 12, -1);
                fillPixelRect(byteNum - 2, k4 - 1, 6, 1, 0xffb9b9b9);
                fillPixelRect(byteNum + 1, k4, 1, 12, 0xffb9b9b9);
                fillPixelRect(byteNum - 2, k4, 2, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 1, k4, 3, 1, 0xfffab9b9);
                byteNum = context.counts[2] - 60 - dx;
                k4 = context.counts[1] - 34 - dy;
                fillPixelRect(byteNum + 1, k4, 1, 10, 0xffb9b9b9);
                fillPixelRect(byteNum + 5, k4, 1, 11, 0xffb9b9b9);
                fillPixelRect(byteNum, k4 - 1, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum + 4, k4 - 1, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum, k4 + 10, 5, 1, 0xffb9b9b9);
                fillPixelRect(byteNum, k4, 1, 10, -1);
                fillPixelRect(byteNum + 4, k4, 1, 11, -1);
                fillPixelRect(byteNum + 1, k4 + 10, 1, 1, -1);
                fillPixelRect(byteNum + 2, k4 + 11, 2, 1, -1);
                fillPixelRect(byteNum + 1, k4 + 11, 1, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 4, k4 + 11, 1, 1, 0xfffab9b9);
                byteNum = context.counts[2] - 71 - dx;
                k4 = context.counts[1] - 34 - dy;
                fillPixelRect(byteNum, k4 + 1, 2, 10, 0xffb9b9b9);
                fillPixelRect(byteNum + 4, k4 + 1, 2, 10, 0xffb9b9b9);
                fillPixelRect(byteNum + 2, k4 - 1, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum, k4 + 10, 5, 1, 0xffb9b9b9);
                fillPixelRect(byteNum, k4, 5, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 1, k4 + 11, 4, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 1, k4, 1, 1, -1);
                fillPixelRect(byteNum + 4, k4, 1, 1, -1);
                fillPixelRect(byteNum, k4 + 1, 1, 9, -1);
                fillPixelRect(byteNum + 1, k4 + 10, 1, 1, -1);
                fillPixelRect(byteNum + 2, k4 + 11, 2, 1, -1);
                fillPixelRect(byteNum + 4, k4 + 10, 1, 1, -1);
                byteNum = context.counts[2] - 82 - dx;
                k4 = context.counts[1] - 34 - dy;
                fillPixelRect(byteNum, k4 - 1, 2, 13, 0xffb9b9b9);
                fillPixelRect(byteNum + 4, k4 - 1, 2, 13, 0xffb9b9b9);
                fillPixelRect(byteNum + 2, k4 + 4, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum, k4, 1, 12, -1);
                fillPixelRect(byteNum + 4, k4, 1, 12, -1);
                fillPixelRect(byteNum + 1, k4 + 5, 3, 1, -1);
                byteNum = context.counts[2] - 92 - dx;
                k4 = context.counts[1] - 34 - dy;
                fillPixelRect(byteNum, k4 + 1, 2, 3, 0xffb9b9b9);
                fillPixelRect(byteNum + 4, k4 + 1, 2, 2, 0xffb9b9b9);
                fillPixelRect(byteNum + 2, k4 - 1, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum, k4 + 8, 2, 3, 0xffb9b9b9);
                fillPixelRect(byteNum + 2, k4 + 10, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum + 2, k4 + 10, 2, 1, 0xffb9b9b9);
                fillPixelRect(byteNum + 4, k4 + 7, 2, 3, 0xffb9b9b9);
                fillPixelRect(byteNum + 1, k4, 4, 1, -1);
                fillPixelRect(byteNum + 4, k4, 1, 3, -1);
                fillPixelRect(byteNum, k4 + 1, 1, 2, -1);
                fillPixelRect(byteNum, k4 + 8, 1, 2, -1);
                fillPixelRect(byteNum + 1, k4 + 10, 1, 1, -1);
                fillPixelRect(byteNum + 2, k4 + 11, 2, 1, -1);
                fillPixelRect(byteNum + 4, k4 + 6, 1, 5, -1);
                fillPixelRect(byteNum + 1, k4 + 3, 1, 2, -1);
                fillPixelRect(byteNum + 2, k4 + 4, 1, 2, -1);
                fillPixelRect(byteNum + 3, k4 + 5, 1, 2, -1);
                fillPixelRect(byteNum + 2, k4, 1, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 1, k4 + 11, 1, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 4, k4 + 11, 1, 1, 0xfffab9b9);
                fillPixelRect(byteNum + 3, k4 + 5, 1, 1, 0xfffab9b9);
            }
        }

        // Grows the box by one pixel on each side; only the minimum corner is clamped at 0.
        dirtyRect[0]--;
        dirtyRect[1]--;
        dirtyRect[2]++;
        dirtyRect[3]++;

        if (dirtyRect[0] < 0) {
            dirtyRect[0] = 0;
        }

        if (dirtyRect[1] < 0) {
            dirtyRect[1] = 0;
        }

        // i and j are the top-left corner of the union with the previous frame's box, so pixels
        // drawn last frame but cleared this frame are refreshed too.
        int i = previousDirtyRect[0] < dirtyRect[0]
            ? previousDirtyRect[0] : dirtyRect[0];
        int j = previousDirtyRect[1] < dirtyRect[1]
            ? previousDirtyRect[1] : dirtyRect[1];

        // pixelSource shows renderPixels, so in double size that array must be filled from pixels
        // before newPixels is called.
        if (doubleSize) {

            if (pendingSmooth) {
                postProcess();
            } else {
                flushToScreen();
            }
        }

        // A partial update needs all four conditions; frameCounter limits a run to frameLimit
        // partial frames, after which one full update resets it.
        if (!isMac
            && !doubleSize
            && frameCounter != frameLimit
            && frameCountdown >= 100) {
            frameCounter++;
            int k = previousDirtyRect[2] > dirtyRect[2] ? previousDirtyRect[2] : dirtyRect[2];
            int l = previousDirtyRect[3] > dirtyRect[3] ? previousDirtyRect[3] : dirtyRect[3];
            // Sends only the union rectangle; for example, boxes (10, 20)-(50, 60) and (30,
            // 5)-(80, 40) give x 10, y 5, width 70 and height 55.
            pixelSource.newPixels(i, j, k - i, l - j, true);

        } else {
            frameCounter = 0;
            pixelSource.newPixels();
            // Each full update advances frameCountdown, so after a reset to 98 the third frame is
            // the first that may be partial.
            frameCountdown++;
        }

        // Top-left corner of a 198 x 36 box centred in counts[2] by counts[1]; with 320 x 240 that
        // is (61, 102).
        i = (context.counts[2] - 198) >> 1;
        j = (context.counts[1] - 36) >> 1;

        if (overlayEnabled) {
            offscreenGraphics.drawImage(frameImage, 0, 0, component);
            offscreenGraphics.setColor(Color.lightGray);
            offscreenGraphics.drawRect(i, j, 197, 35);
            offscreenGraphics.setColor(Color.gray);
            offscreenGraphics.drawRect(i + 1, j + 1, 195, 33);
            offscreenGraphics.drawLine(i + 1, j + 23, i + 195, j + 23);
            offscreenGraphics.setColor(Color.red);
            // The bar is 192 pixels wide at scale 1, so a scale of 0.5 draws 96.
            int step1 = (int) (192 * context.scale);
            offscreenGraphics.fillRect(i + 3, j + 25, step1, 8);
            offscreenGraphics.setFont(boldFont);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(context.label, i + 4, j + 18);
        } else if (wasOverlay) {
            // In the first frame after the overlay ends, the buffer image is cleared to black
            // once.
            bufferGraphics.setColor(Color.black);
            bufferGraphics.fillRect(0, 0, width, height);
        }

        if (context.counts[4] < 100) {
            // Below 100, the string built above is dropped again.
            context.copyrightLines[4] = null;

            if (context.counts[5] == 1 && context.counts[3] == 1 && offscreenGraphics != null) {

                // A second 198 x 18 box is drawn 40 pixels below the first and holds a fixed line
                // of text.
                j += 40;
                offscreenGraphics.setColor(Color.black);
                offscreenGraphics.fillRect(i, j, 197, 17);
                offscreenGraphics.setColor(Color.lightGray);
                offscreenGraphics.drawRect(i, j, 197, 17);
                offscreenGraphics.setColor(Color.gray);
                offscreenGraphics.drawRect(i + 1, j + 1, 195, 15);
                offscreenGraphics.setColor(Color.white);
                offscreenGraphics.setFont(boldFont);

                offscreenGraphics.drawString("Educational Version", i + 43, j + 13);
            }
        }

        // draw Offscreen to canvas
        if (overlayEnabled) {
            // offscreenImage already holds frameImage plus the overlay; otherwise bufferImage is
            // shown.
            graphics.drawImage(offscreenImage, 0, 0, component);
        } else {
            graphics.drawImage(bufferImage, 0, 0, component);
        
            if (cullEnabled) {
                graphics.setColor(Color.black);
                // The buffer image is twice the render size in double-size mode, so the label
                // position uses the doubled height.
                graphics.fillRect(10, (doubleSize ? height << 1 : height) - 30, 40, 15);
                graphics.setColor(Color.white);
                graphics.drawString(Float.toString(cameraDistance),
                        12, (doubleSize ? height << 1 : height) - 17);
            }
        }
        
        // remember this frame's dirty rectangle
        System.arraycopy(dirtyRect, 0, previousDirtyRect, 0, 4);
       
        return true;
    }
    
    /**
     *  Projects the vertices of the given indexed line pairs in place.
     */
    public void projectIndexedTriangles(IndexedFloatArray vertices, int[] allFaces, int faceCount) {
        float[] vList = vertices.vertices;
        int[] indexList = vertices.indices;
        boolean[] flags = vertices.selected;
        int j;

        if (faceCount == 0) return;
        float halfW = width * 0.5f;
        float halfH = height * 0.5f;
        int pos2, q;
        float[] projection = getProjectionMatrix();
        // Cache the projection matrix values locally for readability...
        float m0 = projection[0];
        float m4 = projection[4];
        float m8 = projection[8];
        float m12 = projection[12];
        float m1 = projection[1];
        float m5 = projection[5];
        float m9 = projection[9];
        float m13 = projection[13];
        float m2 = projection[2];
        float m6 = projection[6];
        float m10 = projection[10];
        float m14 = projection[14];
        float m3 = projection[3];
        float m7 = projection[7];
        float m11 = projection[11];
        float m15 = projection[15];

        for (int i = 0; i < faceCount; i++) {
            // Each entry in allFaces selects two consecutive indices, so entry f reads indices 2f
            // and 2f + 1.
            j = allFaces[i] << 1;
            int k = 0;
            do {
                q = indexList[j++];

                // Same flag rule as projectFaceVertices: only unflagged vertices are projected,
                // and each is then flagged.
                if (!flags[q]) {
                    pos2 = q << 2;

                    // Cache these x,y,z values locally for readability...
                    float x = vList[pos2];
                    float y = vList[pos2 + 1];
                    float z = vList[pos2 + 2];

                    float ux = m0 * x + m4 * y + m8*z + m12;
                    float uy = m1 * x + m5 * y + m9*z + m13;
                    float uz = m2 * x + m6 * y + m10*z + m14;
                    float w = m3 * x + m7 * y + m11*z + m15;
                    float wi = 1 / w;                
                    w = (1 + ux * wi) * halfW + offsetX;
                    ux = (1 - uy * wi) * halfH + offsetY;
                    uy = uz * wi;
                    uz = wi; 
                    vList[pos2] = w;
                    pos2++;
                    vList[pos2] = ux;
                    pos2++;
                    vList[pos2] = uy;
                    pos2++;
                    vList[pos2] = uz;
                    flags[q] = true;
                }
            } while (++k < 2);
        }
    }
    
    public boolean isOpaque() {
        // Clearing here makes every cached copy available again to later getCachedNode calls.
        resetVisitedFlags();

        return true;
    }
    
    /**
     *  Sets the clear colour and refills the saved background with it.
     */
    public void setRenderMode(int mode) {

        // The refill and refresh happen only when the colour actually changes, so repeated calls
        // with the same colour do nothing.
        if (clearColor != mode) {
            clearColor = mode;

            // Only the first pixelCount entries are written. Colours already in pixels appear from the
            // next frame on.
            for (int i = 0; i < pixelCount; i++) {
                savedPixels[i] = clearColor;
            }

            frameCountdown = frameLimit - 2;
        }   
    }
    
    /**
     *  Returns whether the double-size mode is active.
     */
    public boolean needsUpdate() {
        return doubleSize;
    }

    public boolean isClipped() {

        // True exactly when isValid takes the postProcess path.
        if (doubleSize && pendingSmooth) {
            return true;
        }

        return false;
    }
    
    public String getName() {
        return "S3D";
    }

    /**
     * Used in double size without smoothing; passes both buffers, the pixel count and the render
     * width to Interleaver.
     */
    void flushToScreen() {
        Interleaver.interleave(pixels, renderPixels, pixelCount, width);
    }
    
    /**
     *  Binds to the component again, with new buffers, on the next frame.
     */
    public void reset() {
        initialized = false;
    }

    /**
     * @return true if init succeeded
     */
    protected boolean initBuffers() {
        // A missing graphics or a zero dimension returns false with initialized still false, so
        // isShadowed tries again on its next call.
        if (component != null) {
            graphics = component.getGraphics();

            if (graphics != null) {
                width = component.size().width;

                if (width != 0) {
                    height = component.size().height;

                    if (height != 0) {
                        // The pending mode is applied only here, which is why updateState sets
                        // needsResize.
                        doubleSize = pendingDoubleSize;
                        needsResize = false;

                        if (doubleSize) {
                            // Double size renders at half resolution and scales up afterwards. For
                            // example, a 640 x 480 component gives width = 320, height = 240 and
                            // pixelCount = 76800.
                            width >>= 1;
                            height >>= 1;
                        }

                        pixelCount = width * height;
                        lastWidth = width;
                        lastHeight = height;
                        backdropBuffer = null;
                        // pixels, savedPixels and depthBuffer all get width * height entries;
                        // depthBuffer and depthRowBuffer start at Java's default of zero.
                        pixels = new int[pixelCount];
                        savedPixels = new int[pixelCount];
                        depthBuffer = new float[pixelCount];
                        depthRowBuffer = new float[width];
                        int k = pixelCount;

                        while (--k >= 0) {
                            pixels[k] = clearColor;
                        }

                        // Without double size, renderPixels is the same array as pixels, so the
                        // image shows the rasterised frame directly.
                        renderPixels = doubleSize
                                ? new int[pixelCount << 2] : pixels;
                        System.arraycopy(pixels, 0, savedPixels, 0, pixelCount);
                        System.arraycopy(depthBuffer, 0, depthRowBuffer, 0, width);

                        // The source is built at display size, twice width and height in double
                        // size, with a 24-bit model that ignores the top byte of each int; the
                        // last argument is the scan width.
                        pixelSource = new MemoryImageSource(doubleSize ?
                            (width << 1) : width, doubleSize ? (height << 1)
                            : height, new DirectColorModel(24, 0xff0000, 65280, 255),
                            renderPixels, 0, doubleSize ? (width << 1)
                            : width);


                        // Animated mode lets later newPixels calls push updates, and turning off
                        // full-buffer updates lets isValid send just the dirty rectangle.
                        pixelSource.setAnimated(true);
                        pixelSource.setFullBufferUpdates(false);
                        frameImage = component.createImage(pixelSource);
                        offscreenImage
                            = component
                                .createImage(doubleSize ? (width << 1) : width,
                                    doubleSize ? (height << 1) : height);
                        bufferImage
                            = component
                                .createImage(doubleSize ? (width << 1) : width,
                                    doubleSize ? (height << 1) : height);
                        bufferGraphics = bufferImage.getGraphics();
                        // the overlay draws into the new image from its next frame
                        offscreenGraphics = null;

                        try {
                            String systemName = System.getProperty("os.name");
                            // Both capitalisations are checked; a SecurityException or a null
                            // property ends in the catch and leaves isMac false.
                            isMac = systemName.indexOf("mac") != -1
                                || systemName.indexOf("Mac") != -1;
                        } catch (Exception e) {}

                        initialized = true;

                        return true;

                    }
                }
            }
        }

        return false;
    }

    public boolean isShadowed() {
        // The first call, or the first after reset, builds the buffers; if that fails, the frame
        // is skipped.
        if (!initialized && !initBuffers()) {
            return false;
        }

        // Rebuilding allocates new arrays, so the current frame contents are discarded.
        if (lastWidth != width || lastHeight != height || needsResize) {
            initBuffers();
        }

        // When the overlay was on in both this frame and the previous one, the last frame stays in
        // place instead of being restored from savedPixels.
        if (!overlayEnabled || !wasOverlay) {
            // Depth is cleared one row at a time from the one-row template, stepping by width.
            for (int k = 0; k < pixelCount; k += width) {
                System.arraycopy(depthRowBuffer, 0, depthBuffer, k, width);
            }

            System.arraycopy(savedPixels, 0, pixels, 0, pixels.length);

        }
        
        // The box starts inverted, with the minimum at the far corner and the maximum at 0, so min
        // and max comparisons with any pixel replace both corners.
        dirtyRect[0] = width - 1;
        dirtyRect[1] = height - 1;
        dirtyRect[2] = 0;
        dirtyRect[3] = 0;

        return true;
    }

    void antiAlias() {
        AntiAliaseFilter_orig.smoothEdges(pixels, depthBuffer, width, height);
    }
    
    protected boolean prepare(boolean before) {
        // Returns false only when there are no effects; otherwise it returns true, even when none
        // of them belongs to the requested pass.
        if (postEffects.size() == 0) return false;

        for (int k = 0, i = postEffects.size(); k < i; k++) {
            PostRenderEffect pe = (PostRenderEffect)postEffects.elementAt(k);
            // before selects the pass: effects that apply before alpha primitives run in the first
            // call and the others in the second.
            if (pe.applyBeforeAlphaPrimitives() != before) continue;

            // With the overlay on, the effects are skipped but the pass still reports true.
            if (!overlayEnabled) {
               pe.filter(bufferGraphics, pixels, depthBuffer, width, height);
            }
        }

        return true;
    }
    
    protected void clearEffects() {
        postEffects.removeAllElements();
    }
    
    public final boolean isLit() {
        // The frame image is drawn into the buffer image first, so filters that paint on
        // bufferGraphics draw over the current frame.
        bufferGraphics.drawImage(frameImage, 0, 0, component);
        prepare(true);
        flushBatches();

        // Once the second pass has run, all effects are removed, so each added effect is applied
        // for one frame, and a full refresh is requested.
        if (prepare(false)) {
            frameCountdown = frameLimit - 2;
            clearEffects();
        }
        
        // Anti-aliasing and blur run after the effects, on pixels and depthBuffer.
        if (getActive()) antiAlias();
        // Smoothing at full size; at double size the upscaler smooths.
        if (pendingSmooth && !doubleSize) SmoothFilter.blur(pixels, depthBuffer, width, height);

        return true;
    }

    public boolean isTextured() {
        return false;
    }

    /**
     *  Projects the given list of points using the projection matrix into the
     *  given vertex list
     */
    public void projectVertexList(FloatArray vertices, int[] vertexList, int vertexCount) {
        if (vertexCount == 0) return;

        float[] vList = vertices.vertices;
        boolean[] flags = vertices.selected;
        float halfW = width * 0.5f;
        float halfH = height * 0.5f;
        float[] projection = getProjectionMatrix();
        // Cache the projection matrix values locally for readability...
        float m0 = projection[0];
        float m4 = projection[4];
        float m8 = projection[8];
        float m12 = projection[12];
        float m1 = projection[1];
        float m5 = projection[5];
        float m9 = projection[9];
        float m13 = projection[13];
        float m2 = projection[2];
        float m6 = projection[6];
        float m10 = projection[10];
        float m14 = projection[14];
        float m3 = projection[3];
        float m7 = projection[7];
        float m11 = projection[11];
        float m15 = projection[15];
        int q, pos3;

        // vertexList holds vertex indices directly; an index listed twice is projected once
        // because of the flags.
        for (int k = 0; k < vertexCount; k++) {
            q = vertexList[k];

            if (flags[q]) continue;
            pos3 = q << 2;

            // Cache these x,y,z values locally for readability...
            float x = vList[pos3];
            float y = vList[pos3 + 1];
            float z = vList[pos3 + 2];

            // Transform this vertex (row vector)
            float ux = m0 * x + m4 * y + m8*z + m12;
            float uy = m1 * x + m5 * y + m9*z + m13;
            float uz = m2 * x + m6 * y + m10*z + m14;
            float w = m3 * x + m7 * y + m11*z + m15;
            float wi = 1 / w;                
            w = (1 + ux * wi) * halfW + offsetX;
            ux = (1 - uy * wi) * halfH + offsetY;
            uy = uz * wi;
            uz = wi;        
            vList[pos3] = w;
            pos3++;
            vList[pos3] = ux;
            pos3++;
            vList[pos3] = uy;
            pos3++;
            vList[pos3] = uz;
            flags[q] = true;
        }
    }
    
    public ValueArray getCachedNode(ValueArray src) {
        ObjectFlagList oFlags;
        ValueArray vals;
        boolean[] flags;
        int i;
        
        // The first request for a source registers it and returns the source itself; this method
        // does not mark it in the flag list.
        if (!nodeCache.containsKey(src)) {
            oFlags = new ObjectFlagList(src);
            nodeCache.put(src, oFlags);
            
            return src;
        }
        
        oFlags = (ObjectFlagList) nodeCache.get(src);        
        flags = oFlags.flags;
        
        // hand out the first copy not yet in use
        for (i = 0; i < flags.length; i++) {
            // A copy handed out stays marked until resetVisitedFlags runs, so callers between two
            // resets never receive the same marked copy.
            if (!flags[i]) {
                flags[i] = true;
                return oFlags.items[i];
            }
        }
        
        // When every listed copy is in use, a fresh copy of src is made and added to the list.
        vals = src.copy();        
        oFlags.add(vals);
        
        return vals;
    }
    
    /**
     * Used in double size with smoothing; isClipped reports this path.
     */
    void postProcess() {
        ImageUpscaler.upscale2x(pixels, renderPixels, pixelCount, width, height, clearColor);
    }
}
