/*
 * Finds how w, texture coordinates and colours change per pixel in x and in y across one triangle.
 * It solves the plane through the rasterizer's three corners using one 2D cross product.
 * computeGradients takes the corners in 1/16 pixel, and must run after the rasterizer's w0..w2,
 * texture and colour corner values are set for that triangle. S3DSimpleTriangleEdge then reads the
 * results to start and step each edge. Only fields whose flag is on are written, so the others
 * keep the previous triangle's values.
 */
package sylalin.core.awt.s3d;

/**
 * Screen-space per-pixel gradients of w, texture coordinates and colours for one triangle, from
 * the plane through its three corners.
 */
final class S3DSimpleTriangleGradient {
    
    /**
     * w at corners 0, 1 and 2, copied from the rasterizer on each call.
     */
    float vertexValues[];
    float valueDx;
    float valueDy;
    /**
     * Colour rates per pixel, truncated to int.
     */
    int colorRDx;
    int colorRDy;
    int colorGDx;
    int colorGDy;
    int colorBDx;
    int colorBDy;
    int texSDxInt;
    int texSDyInt;
    int texTDxInt;
    int texTDyInt;
    /**
     * Texture coordinate rates per pixel in x and y.
     */
    float texSDx;
    float texSDy;
    float texTDx;
    float texTDy;
    /**
     * u * w and v * w at each corner.
     */
    float uWeighted[];
    float vWeighted[];
    float uWeightedDx;
    float uWeightedDy;
    float vWeightedDx;
    float vWeightedDy;
    /**
     * Added before truncating 16.16 coordinates; either 32768 or 32767, picked by the sign of u's
     * or v's slope.
     */
    long uRound;
    long vRound;
    /**
     * Rates scaled to one 16-pixel block.
     */
    float depthDxSpan;
    float depthDySpan;
    float uWeightedDxSpan;
    float vWeightedDxSpan;
    float uWeightedDySpan;
    float vWeightedDySpan;
    final S3DSimpleRasterizer rasterizer;
    
    /**
     * For each value f, the x rate is ((f1 - f2)(y0 - y2) - (f0 - f2)(y1 - y2)) / area and the y
     * rate uses the x differences with the opposite sign. Here area is (x1 - x2)(y0 - y2) - (x0 -
     * x2)(y1 - y2) in whole-pixel units.
     */
    final void computeGradients(int x0, int y0, int x1, int y1, int x2, int y2) {
        
        // Differences are kept as long so the products in the cross product cannot overflow int.
        long dx12 = x1 - x2;
        long dy02 = y0 - y2;
        long dx02 = x0 - x2;
        long dy12 = y1 - y2;
        // Coordinates are in 1/16 pixel, and dividing the cross product by 16 makes the gradients
        // per whole pixel. A zero-area triangle gives an infinite float rather than an exception.
        float invArea = 1.0F / ((dx12 * dy02 - dx02 * dy12) / 16.0F);
        float negInvArea = -invArea;
        this.vertexValues[0] = this.rasterizer.w0;
        this.vertexValues[1] = this.rasterizer.w1;
        this.vertexValues[2] = this.rasterizer.w2;
        // Corners (0,0), (16,0) and (0,16) with w = 0, 1, 0 give a cross product of -256, so
        // invArea = -1/16. Then valueDx = -1/16 * (1 * -16) = 1 and valueDy = 1/16 * (1 * 0 - 0) =
        // 0: w rises one per pixel to the right.
        this.valueDx = invArea * ((this.vertexValues[1] - this.vertexValues[2]) * dy02 - (this.vertexValues[0] - this.vertexValues[2]) * dy12);
        this.valueDy = negInvArea * ((this.vertexValues[1] - this.vertexValues[2]) * dx02 - (this.vertexValues[0] - this.vertexValues[2]) * dx12);
        // Texture rates are needed on both the affine and the perspective path.
        if(this.rasterizer.useTexture) {
            this.texSDx = invArea * ((this.rasterizer.texU1 - this.rasterizer.texU2) * dy02 - (this.rasterizer.texU0 - this.rasterizer.texU2) * dy12);
            this.texTDx = invArea * ((this.rasterizer.texV1 - this.rasterizer.texV2) * dy02 - (this.rasterizer.texV0 - this.rasterizer.texV2) * dy12);
            this.texSDy = negInvArea * ((this.rasterizer.texU1 - this.rasterizer.texU2) * dx02 - (this.rasterizer.texU0 - this.rasterizer.texU2) * dx12);
            this.texTDy = negInvArea * ((this.rasterizer.texV1 - this.rasterizer.texV2) * dx02 - (this.rasterizer.texV0 - this.rasterizer.texV2) * dx12);
            // Truncated copies step the affine 16.16 coordinates per pixel.
            this.texSDxInt = (int)this.texSDx;
            this.texTDxInt = (int)this.texTDx;
            this.texSDyInt = (int)this.texSDy;
            this.texTDyInt = (int)this.texTDy;
            if(this.rasterizer.perspectiveCorrect) {
                // u * w and v * w interpolate linearly on screen. Dividing them by the
                // interpolated w recovers the perspective-correct u and v.
                this.uWeighted[0] = this.rasterizer.texU0 * this.vertexValues[0];
                this.vWeighted[0] = this.rasterizer.texV0 * this.vertexValues[0];
                this.uWeighted[1] = this.rasterizer.texU1 * this.vertexValues[1];
                this.vWeighted[1] = this.rasterizer.texV1 * this.vertexValues[1];
                this.uWeighted[2] = this.rasterizer.texU2 * this.vertexValues[2];
                this.vWeighted[2] = this.rasterizer.texV2 * this.vertexValues[2];
                this.uWeightedDx = invArea * ((this.uWeighted[1] - this.uWeighted[2]) * dy02 - (this.uWeighted[0] - this.uWeighted[2]) * dy12);
                this.vWeightedDx = invArea * ((this.vWeighted[1] - this.vWeighted[2]) * dy02 - (this.vWeighted[0] - this.vWeighted[2]) * dy12);
                this.uWeightedDy = negInvArea * ((this.uWeighted[1] - this.uWeighted[2]) * dx02 - (this.uWeighted[0] - this.uWeighted[2]) * dx12);
                this.vWeightedDy = negInvArea * ((this.vWeighted[1] - this.vWeighted[2]) * dx02 - (this.vWeighted[0] - this.vWeighted[2]) * dx12);

                // rounding to the nearest texel: half a texel, less one unit when u or v falls along a span
                float uSlope;
                // This is the sign of the x-derivative of u = uWeighted / w at corner 0. When it
                // is zero, the y-derivative decides.
                if((uSlope = this.uWeightedDx * this.vertexValues[0] - this.uWeighted[0] * this.valueDx) > 0.0F) {
                    this.uRound = 32768L;
                } else if(uSlope < 0.0F) {
                    // The derivative's sign needs no division by w squared, since that is never
                    // negative.
                    this.uRound = 32767L;
                } else if(this.uWeightedDy * this.vertexValues[0] - this.uWeighted[0] * this.valueDy >= 0.0F) {
                    this.uRound = 32768L;
                } else {
                    this.uRound = 32767L;
                }

                // Same choice for v.
                float vSlope;
                if((vSlope = this.vWeightedDx * this.vertexValues[0] - this.vWeighted[0] * this.valueDx) > 0.0F) {
                    this.vRound = 32768L;
                } else if(vSlope < 0.0F) {
                    this.vRound = 32767L;
                } else if(this.vWeightedDy * this.vertexValues[0] - this.vWeighted[0] * this.valueDy >= 0.0F) {
                    this.vRound = 32768L;
                } else {
                    this.vRound = 32767L;
                }
                
                // Change across one 16-pixel block of the perspective span loop.
                this.depthDxSpan = this.valueDx * 16.0F;
                this.uWeightedDxSpan = this.uWeightedDx * 16.0F;
                this.vWeightedDxSpan = this.vWeightedDx * 16.0F;
            }
        }

        // Colour gradients use the same << 19 fixed format as the corner colours, truncated to
        // int.
        if(this.rasterizer.shadeVertices) {
            // Colour differences and coordinate deltas are multiplied in float, and the result is
            // truncated toward zero. A rate smaller than one colour unit per pixel therefore
            // becomes 0.
            this.colorRDx = (int)(invArea * ((float)(this.rasterizer.colR1 - this.rasterizer.colR2) * (float)dy02 - (float)(this.rasterizer.colR0 - this.rasterizer.colR2) * (float)dy12));
            this.colorRDy = (int)(negInvArea * ((float)(this.rasterizer.colR1 - this.rasterizer.colR2) * (float)dx02 - (float)(this.rasterizer.colR0 - this.rasterizer.colR2) * (float)dx12));
            this.colorGDx = (int)(invArea * ((float)(this.rasterizer.colG1 - this.rasterizer.colG2) * (float)dy02 - (float)(this.rasterizer.colG0 - this.rasterizer.colG2) * (float)dy12));
            this.colorGDy = (int)(negInvArea * ((float)(this.rasterizer.colG1 - this.rasterizer.colG2) * (float)dx02 - (float)(this.rasterizer.colG0 - this.rasterizer.colG2) * (float)dx12));
            this.colorBDx = (int)(invArea * ((float)(this.rasterizer.colB1 - this.rasterizer.colB2) * (float)dy02 - (float)(this.rasterizer.colB0 - this.rasterizer.colB2) * (float)dy12));
            this.colorBDy = (int)(negInvArea * ((float)(this.rasterizer.colB1 - this.rasterizer.colB2) * (float)dx02 - (float)(this.rasterizer.colB0 - this.rasterizer.colB2) * (float)dx12));
        }

    }
    
    /**
     * The three-element arrays are allocated once and overwritten for each triangle.
     */
    S3DSimpleTriangleGradient(S3DSimpleRasterizer rasterizer) {
        this.rasterizer = rasterizer;
        this.vertexValues = new float[3];
        this.uWeighted = new float[3];
        this.vWeighted = new float[3];
    }
}
