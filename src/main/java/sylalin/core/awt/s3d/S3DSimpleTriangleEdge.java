/*
 * Walks one triangle edge down the screen a pixel row at a time, with no division per row.
 * initialize turns the 1/16-pixel end points into a first row, a first column and an integer error
 * term. It also shifts each value from the S3DSimpleTriangleGradient off the start vertex to that
 * first sample. advance then adds a fixed step to every value, and one extra carry when the error
 * wraps. The rasterizer's useTexture, perspectiveCorrect and shadeVertices flags pick which values
 * are set and stepped. They must not change between initialize and the advance calls for the same
 * edge, because a value that initialize skipped would be stepped from stale data.
 */
package sylalin.core.awt.s3d;

/**
 * Walks one triangle edge row by row. x moves a whole-pixel step plus an integer error term, and
 * every interpolated value follows the same whole step and carry.
 */
final class S3DSimpleTriangleEdge {
    
    /**
     * Row-major index of the current row's pixel, kept equal to row * scanlineWidth + xFixed.
     */
    int pixelIndex;
    /**
     * The current row's column in whole pixels.
     */
    int xFixed;
    int xStep;
    /**
     * Remainder of the per-row x movement, always in 0..xDenom-1 after initialize.
     */
    int xStepFrac;
    /**
     * 16 * dy with dy in 1/16 pixel, so the error counts in units of 1/(16 * dy) pixel.
     */
    int xDenom;
    /**
     * Accumulated remainder, kept in 0..xDenom-1; reaching xDenom means one extra pixel.
     */
    int xError;
    int startRow;
    int endRow;
    /**
     * Rows still to step; advance lowers it by one each call.
     */
    int rowsLeft;
    /**
     * Colour channels and their steps are ints in the gradient's colour units; the carry is one
     * x-gradient, added when x moves an extra pixel.
     */
    int colorR;
    int colorRStep;
    int colorRCarry;
    int colorG;
    int colorGStep;
    int colorGCarry;
    int colorB;
    int colorBStep;
    int colorBCarry;
    /**
     * Affine texture coordinates, stepped as truncated ints.
     */
    int texSFixed;
    int texSStep;
    int texSCarry;
    int texTFixed;
    int texTStep;
    int texTCarry;
    /**
     * Interpolated u * w and v * w for the perspective path.
     */
    float uFloat;
    float uStep;
    float uCarry;
    float vFloat;
    float vStep;
    float vCarry;
    /**
     * Interpolated w, from the gradient's vertexValues.
     */
    float depth;
    float depthStep;
    float depthCarry;
    final S3DSimpleRasterizer rasterizer;
    
    /**
     * Moves to the next pixel row. pixelIndex advances one scanline plus xStep, and when the error
     * reaches xDenom, x and each value move one more pixel.
     */
    void advance() {
        
        this.xFixed += this.xStep;
        --this.rowsLeft;
        // scanlineWidth moves down one row, and xStep moves across by the whole-pixel part of the
        // slope, before any carry.
        this.pixelIndex += this.rasterizer.scanlineWidth + this.xStep;
        this.xError += this.xStepFrac;
        if(this.rasterizer.useTexture) {
            if(this.rasterizer.perspectiveCorrect) {
                this.uFloat += this.uStep;
                this.vFloat += this.vStep;
            } else {
                this.texSFixed += this.texSStep;
                this.texTFixed += this.texTStep;
            }
        }
        
        this.depth += this.depthStep;
        if(this.rasterizer.shadeVertices) {
            this.colorR += this.colorRStep;
            this.colorG += this.colorGStep;
            this.colorB += this.colorBStep;
        }
        
        // Since xStepFrac is below xDenom, at most one carry can happen per row. With xStepFrac
        // 128 and xDenom 256, the error goes 0, 128, 256: the second row carries and the error
        // drops back to 0.
        if(this.xError >= this.xDenom) {
            ++this.xFixed;
            ++this.pixelIndex;
            this.xError -= this.xDenom;
            this.depth += this.depthCarry;
            if(this.rasterizer.useTexture) {
                if(this.rasterizer.perspectiveCorrect) {
                    this.uFloat += this.uCarry;
                    this.vFloat += this.vCarry;
                } else {
                    this.texSFixed += this.texSCarry;
                    this.texTFixed += this.texTCarry;
                }
            }
            
            if(this.rasterizer.shadeVertices) {
                this.colorR += this.colorRCarry;
                this.colorG += this.colorGCarry;
                this.colorB += this.colorBCarry;
            }
        }
    }
    
    /**
     * The rasterizer's flags and scanlineWidth are read on every call, not copied.
     */
    S3DSimpleTriangleEdge(S3DSimpleRasterizer rasterizer) {
        this.rasterizer = rasterizer;
    }
    
    /**
     * All coordinates are in 1/16 pixel. Rows from startRow up to but not including endRow are
     * covered. An edge with no rows keeps its old fields and is never stepped.
     */
    void initialize(S3DSimpleTriangleGradient gradient, int xStart, int yStart, int xEnd, int yEnd, float texU, float texV, int red, int green, int blue, float depthStart, float uWeightedStart, float vWeightedStart) {
        // Rounds up to whole pixel rows: y = 17 gives row 2, and y = 16 gives row 1.
        this.startRow = yStart + 15 >> 4;
        this.endRow = yEnd + 15 >> 4;
        // Zero or negative when both ends round to the same row, as for a flat edge, or when yEnd
        // is above yStart.
        this.rowsLeft = this.endRow - this.startRow;
        if(this.rowsLeft > 0) {
            // rowsLeft > 0 means yEnd rounds to a later row than yStart, so yEnd > yStart and dy16
            // is positive; the divisions below never see zero.
            int dy = yEnd - yStart;
            int dy16 = dy << 4;
            int dx = xEnd - xStart;
            int dx16 = dx << 4;
            // This is ceil of the edge's x at row startRow, in pixels. For example, xStart 40 (2.5
            // px) on a vertical edge gives 3.
            int numerator = dx16 * this.startRow - dx * yStart + dy * xStart - 1 + dy16;
            this.xFixed = numerator / dy16;
            this.xError = numerator % dy16;
            // Java division truncates toward zero, so negative numerators are adjusted to a floor
            // with a positive error.
            if(numerator < 0) {
                this.xError = -this.xError;
                if(this.xError != 0) {
                    --this.xFixed;
                    this.xError = dy16 - this.xError;
                }
            }

            // dx = 24 and dy = 16 give step 1 and fraction 128/256, so every second row moves one
            // extra pixel.
            this.xStep = dx16 / dy16;
            this.xStepFrac = dx16 % dy16;
            if(dx16 < 0) {
                this.xStepFrac = -this.xStepFrac;
                if(this.xStepFrac != 0) {
                    --this.xStep;
                    this.xStepFrac = dy16 - this.xStepFrac;
                }
            }

            // The error is compared against dy16, the same denominator as the start and step
            // divisions.
            this.xDenom = dy16;
            // Offsets in whole pixels from the start vertex to the first sample point, used to
            // shift each value off the vertex.
            float rowOffset = ((this.startRow << 4) - yStart) * 0.0625F;
            float columnOffset = ((this.xFixed << 4) - xStart) * 0.0625F;
            this.depth = depthStart + rowOffset * gradient.valueDy + columnOffset * gradient.valueDx;
            // One row down moves xStep pixels across as well, so the step includes xStep
            // x-gradients. A carry adds one more.
            this.depthStep = this.xStep * gradient.valueDx + gradient.valueDy;
            this.depthCarry = gradient.valueDx;
            
            // The perspective path steps u * w and v * w as floats; the affine path steps plain
            // texture coordinates as ints.
            if(this.rasterizer.useTexture) {
                if(this.rasterizer.perspectiveCorrect) {
                    this.uFloat = uWeightedStart + rowOffset * gradient.uWeightedDy + columnOffset * gradient.uWeightedDx;
                    this.uStep = this.xStep * gradient.uWeightedDx + gradient.uWeightedDy;
                    this.uCarry = gradient.uWeightedDx;
                    this.vFloat = vWeightedStart + rowOffset * gradient.vWeightedDy + columnOffset * gradient.vWeightedDx;
                    this.vStep = this.xStep * gradient.vWeightedDx + gradient.vWeightedDy;
                    this.vCarry = gradient.vWeightedDx;
                } else {
                    // Start, step and carry are each truncated toward zero from their float sums,
                    // in the units of texSDx and texTDx.
                    this.texSFixed = (int)(texU + rowOffset * gradient.texSDy + columnOffset * gradient.texSDx);
                    this.texSStep = (int)(this.xStep * gradient.texSDx + gradient.texSDy);
                    this.texSCarry = (int)gradient.texSDx;
                    this.texTFixed = (int)(texV + rowOffset * gradient.texTDy + columnOffset * gradient.texTDx);
                    this.texTStep = (int)(this.xStep * gradient.texTDx + gradient.texTDy);
                    this.texTCarry = (int)gradient.texTDx;
                }
            }

            if(this.rasterizer.shadeVertices) {
                // Only the start is cast from float. The steps are int sums because the gradient's
                // colour rates are already ints.
                this.colorR = (int)(red + rowOffset * gradient.colorRDy + columnOffset * gradient.colorRDx);
                this.colorRStep = this.xStep * gradient.colorRDx + gradient.colorRDy;
                this.colorRCarry = gradient.colorRDx;
                this.colorG = (int)(green + rowOffset * gradient.colorGDy + columnOffset * gradient.colorGDx);
                this.colorGStep = this.xStep * gradient.colorGDx + gradient.colorGDy;
                this.colorGCarry = gradient.colorGDx;
                this.colorB = (int)(blue + rowOffset * gradient.colorBDy + columnOffset * gradient.colorBDx);
                this.colorBStep = this.xStep * gradient.colorBDx + gradient.colorBDy;
                this.colorBCarry = gradient.colorBDx;
            }

            // Index into the row-major pixel and depth arrays.
            this.pixelIndex = this.startRow * this.rasterizer.scanlineWidth + this.xFixed;
        }
    }
}
