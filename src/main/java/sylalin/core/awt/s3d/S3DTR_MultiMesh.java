/*
 * Rasterizes the triangles of a multi-mesh appearance into the render device's color and depth
 * buffers, asking a BC_MultiMesh batcher for each pixel's color. setMode must run before any
 * triangle: it binds the device buffers, clip values and mode flags, and hands the matrix and
 * appearance to the batcher. Each triangle is split at its middle vertex by Y and scanned top to
 * bottom, stepping a left edge, a right edge and the batcher together row by row. In point or line
 * mode the scan writes no pixels and only picks fillColor, which then draws the marked edges or
 * the vertices where marked edges meet.
 */
package sylalin.core.awt.s3d;

import sylalin.core.MultiAppearance;
import sylalin.core.TriangleArray;
import sylalin.core.awt.Processor;

/**
 * Triangle rasterizer for multi-mesh appearances.
 * Uses a BC_MultiMesh batcher to compute the color of each pixel, and can
 * also outline the triangles with lines or points.
 */
public final class S3DTR_MultiMesh extends S3DTriangleRasterizer {

    /**
     * True when the mode has neither the point bit nor the line bit, so spans are filled rather
     * than outlined.
     */
    private boolean singlePass = true;
    private boolean pointMode = false;
    private boolean lineMode = false;

    // triangle state info:
    private int[] bounds;
    /**
     * Bound from the device in setMode; the pixel offsets taken from the edges index these arrays
     * directly.
     */
    private int[] colorBuffer;
    private float[] depthBuffer;
    private int clipLeft;
    private int clipRight;
    /**
     * Last valid pixel index, used to stop a span that would run outside the color buffer.
     */
    private int maxIndex;
    /**
     * Set for each triangle in outline mode so that only its first non-empty span picks the
     * outline color.
     */
    private boolean needsFlush;

    /**
     * When set, the second and third vertex indices are swapped before scanning, which changes
     * which side each edge falls on.
     */
    private boolean flipped;
    private final S3DTriangleGradient gradient = new S3DTriangleGradient();
    private final S3DTriangleEdge leftEdge = new S3DTriangleEdge();
    private final S3DTriangleEdge rightEdge = new S3DTriangleEdge();
    /**
     * The edge from the apex to the middle vertex; once its rows run out it is set up again from
     * the middle vertex to the last one.
     */
    private S3DTriangleEdge currentEdge;
    private int apexIndex, startIndex, endIndex;
    private int spanLength, spanIndex;

    private BC_MultiMesh batcher;
    private float depth;
    /**
     * reversed puts the edge to the middle vertex on the left; stepPending allows exactly one
     * re-setup of currentEdge, for the lower part of the triangle.
     */
    private boolean reversed, stepPending;

    private Processor lineRasterizer;
    private Processor pointRasterizer;

    /**
     * Kept across triangles and changed only when a batcher pass yields a color, so an outline may
     * reuse the previous triangle's color.
     */
    private int fillColor = 0xFFFF0000;

    // initializes the Batch Computer
    public S3DTR_MultiMesh() {
        initBatcher();
    }

    private final void initBatcher() {
        batcher = new BC_MultiMesh();
    }


    public void setMode(final int mode)
    {
        if (batcher == null)
        {
            return;
        }

        batcher.prepareDevice(device);

        final MultiAppearance appearance = (MultiAppearance) target.appearance;
        // clipLeft takes the target width and clipRight its height; both go to every edge setup,
        // and drawSpan trims spans against clipLeft.
        clipLeft = target.getWidth();
        clipRight = target.getHeight();

        bounds = device.dirtyRect;
        colorBuffer = device.pixels;
        depthBuffer = device.depthBuffer;
        maxIndex = colorBuffer.length - 1;

        smoothShading = target.lighting;
        textured = target.transparency;

        // point and line flags of the render mode
        pointMode = (mode & 0x100) != 0;
        lineMode = (mode & 0x200) != 0;
        // If both bits are set, rasterizeTriangle draws points and not lines.
        singlePass = !pointMode && !lineMode;

        // Without an appearance the batcher keeps whatever matrix and appearance it was given
        // before.
        if (appearance != null) {
            batcher.setMatrix(target.matrix3);
            if (batcher != null) {
                batcher.setAppearance(appearance);
            }
        }
    }

    final boolean rasterizeTriangle(final TriangleArray tri, final int triangleIndex, final int mode)
    {
        // The flag comes from the triangle array's visible flags, bound in process, and
        // scanTriangle uses it to order the vertices.
        flipped = flipFlags[triangleIndex];
        if (singlePass)
        {
            return scanTriangle(tri, triangleIndex, mode);
        }

        // Armed so that the scan's first span picks fillColor before the outline is drawn with it.
        needsFlush = true;
        scanTriangle(tri, triangleIndex, mode);

        if (pointMode)
        {
            drawEdgePoints(tri, triangleIndex, mode);
        }
        else
        {
            drawEdgeLines(tri, triangleIndex, mode);
        }
        // Outline passes report true whatever the scan returned.
        return true;
    }


    /**
     * Draws the marked edges of the triangle as lines in the fill color.
     */
    private final void drawEdgeLines(final TriangleArray tri, final int triangleIndex, final int mode)
    {
        // The line set is created and bound to the target on first use, then reused for later
        // triangles.
        S3DLineSet_Color lines = (S3DLineSet_Color) lineRasterizer;
        if (lines == null)
        {
            lineRasterizer = lines = new S3DLineSet_Color();
            if (lines == null)
            {
                return;
            }
            lines.setTarget(target);
        }


        lines.loadBuffers();
        final int base = triangleIndex * 3;
        int ia = triangleIndices[base + 0];
        int ib = triangleIndices[base + 1];
        int ic = triangleIndices[base + 2];

        // Each vertex takes four floats, so shifting by two gives its first slot.
        ia <<= 2;
        ib <<= 2;
        ic <<= 2;

        float x0 = vertices[ia++];
        float y0 = vertices[ia++];
        // After two post-increments the pre-increment lands on slot 3, the same depth slot
        // scanTriangle reads, skipping slot 2.
        float z0 =  vertices[++ia];

        float x1 = vertices[ib++];
        float y1 = vertices[ib++];
        float z1 =  vertices[++ib];

        float x2 = vertices[ic++];
        float y2 = vertices[ic++];
        float z2 = vertices[++ic];

        // Rounds to the nearest pixel by adding a half and truncating, so 2.6 becomes 3;
        // truncation goes toward zero, so -0.7 becomes 0.
        final int ix0 = (int) (x0 + .5f);
        final int iy0 = (int) (y0 + .5f);

        final int ix1 = (int) (x1 + .5f);
        final int iy1 = (int) (y1 + .5f);

        final int ix2 = (int) (x2 + .5f);
        final int iy2 = (int) (y2 + .5f);

        // -- Setup Bounding Rect -- //
        final int minX = ix0 < ix1 ? ix0 < ix2 ? ix0 : ix2 : ix1;
        final int maxX = ix0 > ix1 ? ix0 > ix2 ? ix0 : ix2 : ix1;
        final int minY = iy0 < iy1 ? iy0 < iy2 ? iy0 : iy2 : iy1;
        final int maxY = iy0 > iy1 ? iy0 > iy2 ? iy0 : iy2 : iy1;

        // bounds holds min X, min Y, max X and max Y of the dirty rectangle; it only grows, here
        // by one pixel around the rounded triangle.
        bounds[0] = (minX - 1) < bounds[0] ? (minX - 1) : bounds[0];
        bounds[1] = (minY - 1) < bounds[1] ? (minY - 1) : bounds[1];
        bounds[2] = (maxX + 1) > bounds[2] ? (maxX + 1) : bounds[2];
        bounds[3] = (maxY + 1) > bounds[3] ? (maxY + 1) : bounds[3];

        // Bit 1 marks edge 0-1, bit 2 edge 1-2 and bit 4 edge 2-0; each marked edge uses fillColor
        // at both ends.
        final int edgeMask = tri.edgeMasks[triangleIndex];

        if ((edgeMask & 1) != 0)
        {
            lines.drawLine(ix0, iy0, z0, ix1, iy1, z1, fillColor, fillColor);
        }
        if ((edgeMask & 2) != 0)
        {
            lines.drawLine(ix1, iy1, z1, ix2, iy2, z2, fillColor, fillColor);
        }
        if ((edgeMask & 4) != 0)
        {
            lines.drawLine(ix2, iy2, z2, ix0, iy0, z0, fillColor, fillColor);
        }
    }


    /**
     * Draws (scans) a span of the triangle.
     *
     * @param mode
     *            render mode
     */
    private final void drawSpans(final int mode) {
        if (singlePass) {
            // fill the current span and step:
            drawSpan(mode);
        } else {
            // only the first span of a triangle picks the outline color
            if (needsFlush) {
                // Runs the batcher across the whole span without touching the buffers; the last
                // pixel for which computeNormal succeeds decides the color.
                batcher.beginSpan(spanLength);
                for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                    if (batcher.computeNormal(mode)) {
                        fillColor = batcher.getAlphaMask();
                    }
                }
                // Cleared so later spans of the same triangle skip the batcher; rasterizeTriangle
                // arms it again for the next triangle.
                needsFlush = false;
            }
        }
    }


    /**
     * Scans the triangle in two parts, stepping the left and right edges
     * row by row and handing each span to drawSpans.
     */
    private final boolean scanTriangle(final TriangleArray tri, final int triangleIndex, final int mode) {

        // Returns false only when there is no batcher, which in single-pass mode becomes the
        // triangle's result.
        if (batcher == null) {
            return false;
        }

        final int base = triangleIndex * 3;
        final int ia = triangleIndices[base + 0];
        int ib;
        int ic;
        // Swapping the second and third vertex reverses the winding, which decides the reversed
        // flag below.
        if (flipped)
        {
            ic = triangleIndices[base + 1];
            ib = triangleIndices[base + 2];
        }
        else
        {
            ib = triangleIndices[base + 1];
            ic = triangleIndices[base + 2];
        }

        float x0;   // three triangle vertices
        float y0;
        float z0;
        float x1;
        float y1;
        float z1;
        float x2;
        float y2;
        float z2;

        {
            // Each vertex occupies four floats; slots 0, 1 and 3 give X, Y and depth.
            final int a4 = ia << 2;
            final int b4 = ib << 2;
            final int c4 = ic << 2;

            x0 = vertices[a4 + 0];
            y0 = vertices[a4 + 1];
            z0 = vertices[a4 + 3];

            x1 = vertices[b4 + 0];
            y1 = vertices[b4 + 1];
            z1 = vertices[b4 + 3];

            x2 = vertices[c4 + 0];
            y2 = vertices[c4 + 1];
            z2 = vertices[c4 + 3];
        }

        // find apex and start and end vertices (sort vertices according to Y):
        reversed = false;
        // The apex gets the smallest Y, start the middle one and end the largest. With y0=5,
        // y1=10, y2=7 the code picks apex 0, start 2, end 1 and reversed, so the left edge runs
        // from 0 to 2 and then from 2 to 1.
        if (y0 < y1) {
            if (y2 < y0) {      // y2 < y0 < y1
                apexIndex = 2;
                startIndex = 0;
                endIndex = 1;
            } else {                        // y0 <= y2
                apexIndex = 0;
                if (y1 < y2) {
                    startIndex = 1;
                    endIndex = 2;
                } else {
                    startIndex = 2;
                    endIndex = 1;
                    reversed = true;
                }
            }
        } else {
            if (y2 < y1) {     // y2 < y1 <= y0
                apexIndex = 2;
                startIndex = 1;
                endIndex = 0;
                reversed = true;
            } else {                        // y1 <= y2
                apexIndex = 1;
                if (y0 < y2) {             // y1 <= y0 < y2
                    startIndex = 0;
                    endIndex = 2;
                    reversed = true;
                } else {
                    startIndex = 2;    // y1 <= y2 <= y0
                    endIndex = 0;
                }
            }
        }

        // compute the gradients:
        gradient.computeGradients(x0, y0, z0, x1, y1, z1, x2, y2, z2);
        batcher.initGradient(gradient, tri, triangleIndex, flipped);

        // compute the edges
        if (reversed) {
            leftEdge.setup(gradient, apexIndex, startIndex, clipLeft, clipRight);
            rightEdge.setup(gradient, apexIndex, endIndex, clipLeft, clipRight);
            batcher.setLeftEdge(leftEdge, apexIndex, startIndex);
            batcher.setRightEdge(rightEdge, apexIndex, endIndex);
            currentEdge = leftEdge;
        } else {
            leftEdge.setup(gradient, apexIndex, endIndex, clipLeft, clipRight);
            rightEdge.setup(gradient, apexIndex, startIndex, clipLeft, clipRight);
            batcher.setLeftEdge(leftEdge, apexIndex, endIndex);
            batcher.setRightEdge(rightEdge, apexIndex, startIndex);
            currentEdge = rightEdge;
        }

        // Allows one pass for the upper part and one for the lower part of the triangle.
        stepPending = true;
        while (true) {

            // -- Compute Bounding Rect -- //
            bounds[1] = currentEdge.topY < bounds[1] ? currentEdge.topY : bounds[1];
            bounds[3] = currentEdge.bottomY > bounds[3] ? currentEdge.bottomY : bounds[3];

            while (currentEdge.rowsLeft > 0) {
                // -- Span start and length -- //
                device.pixelIndex = leftEdge.offset;
                // Offsets are pixel indices into the buffers, and pixelIndex carries the running
                // index across the span. Empty or inverted spans draw nothing, but both edges
                // still step.
                spanLength = rightEdge.offset - device.pixelIndex;
                if (spanLength > 0) {
                    depth = leftEdge.depth;
                    drawSpans(mode);
                }

                // Both edges step every row, even for empty spans, and the batcher is advanced
                // with each step's result so its values stay aligned with the edges.
                batcher.advanceLeft(leftEdge.step());
                batcher.advanceRight(rightEdge.step());
            }

            if (stepPending) {
                // Lower part: the short edge continues from the middle vertex to the last one,
                // while the long edge keeps stepping from where it stopped.
                currentEdge.setup(gradient, startIndex, endIndex, clipLeft, clipRight);
                stepPending = false;
                if (reversed) {
                    batcher.setLeftEdge(currentEdge, startIndex, endIndex);
                } else {
                    batcher.setRightEdge(currentEdge, startIndex, endIndex);
                }
            } else {
                // The second part is done, so the triangle is finished.
                break;
            }
        }
        return true;
    }


    /**
     * Draws (scans) a span of the triangle.
     *
     * @param mode render mode
     */
    private final void drawSpan(final int mode) {
        // -- Prepare stuffs -- //
        batcher.beginSpan(spanLength);
        // The batcher is given the untrimmed length first. With a right column of 105 and a
        // clipLeft of 100, ll is 5 and the span loses its last 5 pixels; a column left of clipLeft
        // leaves the span unchanged.
        final int ll = rightEdge.column - clipLeft;

        if (ll >= 0) spanLength -= ll;

        // -- Real drawing -- //
        for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {

            // -- Compute Bounding Rect -- //
            bounds[0] = leftEdge.column  < bounds[0] ? leftEdge.column : bounds[0];
            // Widens the dirty rectangle's X range to the span's edge columns.
            bounds[2] = rightEdge.column > bounds[2] ? rightEdge.column : bounds[2];

            // -- Check -- //
            if ((device.pixelIndex < 0) || (device.pixelIndex > maxIndex))
                return;

            // The larger depth wins, and the depth is written even when the batcher yields no
            // color.
            if (depth > depthBuffer[device.pixelIndex]) {
                depthBuffer[device.pixelIndex] = depth;

                if (batcher.computeNormal(mode)) {
                    colorBuffer[device.pixelIndex] = batcher.getAlphaMask();
                }

            } else {
                // Hidden pixels still step the batcher so its values stay matched to the pixel
                // index.
                batcher.step();
            }
            depth += gradient.gradientX;
            device.pixelIndex++;
        }
    }

    /**
     * Plots the vertices of the triangle whose two adjoining edges are both
     * marked, in the fill color.
     */
    private final void drawEdgePoints(final TriangleArray tri, final int triangleIndex, final int mode)
    {
        // The point set is created and bound to the target on first use, then reused.
        S3DPointSet_Color points = (S3DPointSet_Color) pointRasterizer;
        if (points == null)
        {
            pointRasterizer = points = new S3DPointSet_Color();
            if (points == null)
            {
                return;
            }
            points.setTarget(target);
        }

        points.loadBuffers();
        final int base = triangleIndex * 3;
        final int ia = triangleIndices[base + 0];
        final int ib = triangleIndices[base + 1];
        final int ic = triangleIndices[base + 2];

        float x0;
        float y0;
        float z0;

        float x1;
        float y1;
        float z1;

        float x2;
        float y2;
        float z2;

        // Uses the unflipped vertex order, so each mask bit matches the same edge as in
        // drawEdgeLines.
        final int a4 = ia << 2;
        final int b4 = ib << 2;
        final int c4 = ic << 2;

        x0 = vertices[a4 + 0];
        y0 = vertices[a4 + 1];
        z0 = vertices[a4 + 3];

        x1 = vertices[b4 + 0];
        y1 = vertices[b4 + 1];
        z1 = vertices[b4 + 3];

        x2 = vertices[c4 + 0];
        y2 = vertices[c4 + 1];
        z2 = vertices[c4 + 3];

        final int ix0 = (int) (x0 + .5f);
        final int iy0 = (int) (y0 + .5f);

        final int ix1 = (int) (x1 + .5f);
        final int iy1 = (int) (y1 + .5f);

        final int ix2 = (int) (x2 + .5f);
        final int iy2 = (int) (y2 + .5f);

        // -- Setup Bounding Rect -- //
        final int minX = ix0 < ix1 ? ix0 < ix2 ? ix0 : ix2 : ix1;
        final int maxX = ix0 > ix1 ? ix0 > ix2 ? ix0 : ix2 : ix1;
        final int minY = iy0 < iy1 ? iy0 < iy2 ? iy0 : iy2 : iy1;
        final int maxY = iy0 > iy1 ? iy0 > iy2 ? iy0 : iy2 : iy1;

        bounds[0] = (minX - 1) < bounds[0] ? (minX - 1) : bounds[0];
        bounds[1] = (minY - 1) < bounds[1] ? (minY - 1) : bounds[1];
        bounds[2] = (maxX + 1) > bounds[2] ? (maxX + 1) : bounds[2];
        bounds[3] = (maxY + 1) > bounds[3] ? (maxY + 1) : bounds[3];
        final int edgeMask = tri.edgeMasks[triangleIndex];

        // With edgeMask 5, edges 0-1 and 2-0 are marked, so only vertex 0, where they meet, is
        // plotted.
        final boolean visible1 = ((edgeMask & 1) == 0) ? false : true;
        final boolean visible2 = ((edgeMask & 2) == 0) ? false : true;
        final boolean visible3 = ((edgeMask & 4) == 0) ? false : true;

        // plot each vertex whose two adjoining edges are both marked:
        if (visible1 && visible3)
        {
            points.plotPoint(ix0, iy0, z0, fillColor);
        }
        if (visible1 && visible2)
        {
            points.plotPoint(ix1, iy1, z1, fillColor);
        }
        if (visible2 && visible3)
        {
            points.plotPoint(ix2, iy2, z2, fillColor);
        }
    }

}
