/*
 * Walks one triangle edge row by row for depth only, using Math.floorDiv and floorMod in place of
 * manual sign fixes. setup reads the two end vertices from the gradient's fixedPoints, computes
 * the ceiling column of the first row, and sets the steps; step then moves one row. step reports a
 * carry so other per-row values can be advanced in step with the column.
 */
package sylalin.core.awt.s3d;

/**
 * Walks one edge of a triangle row by row for the multi-mesh rasterizer: the column and pixel
 * index of each row, and the depth (1/w) taken from an S3DTriangleGradient. Positions are the
 * gradient's 12.4 fixed-point vertices.
 */
final class S3DTriangleEdge {
    /** First row covered, and the row after the last. */
    int topY, bottomY;
    /**
     * Rows still to step; step lowers it by one.
     */
    int rowsLeft;
    int column;
    /** row * width + column. */
    int offset;
    float depth;
    /** Distance in pixels from the top vertex to the first sample, across and down. */
    float xPrestep, yPrestep;
    /** Whole pixels the edge moves each row. */
    int xStep;

    /**
     * xError stays in 0..xDenom-1; xDenom is 16 times the edge height in 1/16 pixel.
     */
    private int xStepFrac, xDenom, xError, width;
    private float depthStep, depthCarry;

    /**
     * Sets the edge from vertex top down to vertex bottom. An edge with no rows keeps its old
     * values.
     */
    void setup(S3DTriangleGradient g, int top, int bottom, int width, int height) {
	int xStart = g.fixedPoints[top * 2], yStart = g.fixedPoints[top * 2 + 1];
	int xEnd = g.fixedPoints[bottom * 2], yEnd = g.fixedPoints[bottom * 2 + 1];
	topY = (yStart + 15) >> 4;
	bottomY = (yEnd + 15) >> 4;
	rowsLeft = bottomY - topY;
	if (rowsLeft <= 0)
	    return;
	this.width = width;
	// Positive: rowsLeft > 0 means yEnd is below yStart.
	int dy16 = (yEnd - yStart) << 4;
	int dx = xEnd - xStart, dx16 = dx << 4;
	// ceil of the edge's x at row topY, as a floor with a positive error
	int numerator = dx16 * topY - dx * yStart + (yEnd - yStart) * xStart - 1 + dy16;
	// With a positive divisor, floorDiv and floorMod give a floor and a non-negative remainder for
	// negative numerators too.
	column = Math.floorDiv(numerator, dy16);
	xError = Math.floorMod(numerator, dy16);
	xStep = Math.floorDiv(dx16, dy16);
	xStepFrac = Math.floorMod(dx16, dy16);
	xDenom = dy16;
	offset = topY * width + column;
	yPrestep = ((topY << 4) - yStart) * 0.0625f;
	xPrestep = ((column << 4) - xStart) * 0.0625f;
	depth = g.vertexValues[top] + yPrestep * g.gradientY + xPrestep * g.gradientX;
	depthStep = xStep * g.gradientX + g.gradientY;
	depthCarry = g.gradientX;
    }

    /**
     * Moves to the next row; true when the edge moved one pixel more than xStep.
     */
    boolean step() {
	rowsLeft--;
	column += xStep;
	// One scanline down plus the whole-pixel step, as for column.
	offset += width + xStep;
	depth += depthStep;
	xError += xStepFrac;
	if (xError >= xDenom) {
	    column++;
	    offset++;
	    depth += depthCarry;
	    xError -= xDenom;
	    return true;
	}
	return false;
    }
}
