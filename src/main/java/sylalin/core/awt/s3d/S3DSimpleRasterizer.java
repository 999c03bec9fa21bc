/*
 * Fills screen-space triangles into a device's pixel and depth arrays, with optional texturing,
 * material colour, transparency and per-vertex shading. setMode must be called first: it caches
 * the device size, dirty rectangle and depth buffer and turns the current texture and material
 * into integer state in fields. rasterizeTriangle then reads one triangle's three corners,
 * swapping the second and third when the triangle is flagged flipped. It loads their texture
 * coordinates and colours into fields and passes 1/16-pixel coordinates to rasterizeSpans. That
 * method sorts the corners by y, sets up three reusable edge walkers and a shared gradient object,
 * and fills rows in two halves, testing and writing depth per pixel and widening the dirty
 * rectangle.
 */
package sylalin.core.awt.s3d;

import sylalin.core.Material;
import sylalin.core.TextureMap;
import sylalin.core.TriangleArray;
import sylalin.core.awt.SpanRasterizer;

/**
 * Reads inherited state (device, target, triangleIndices, vertices, flipFlags, vertexDepths,
 * vertexAlphas, vertexShades, uCoords, vCoords, smoothShading) and keeps every per-triangle value
 * in fields shared by its methods and edge walkers, so one instance draws one triangle at a time.
 */
public abstract class S3DSimpleRasterizer extends S3DTriangleRasterizer implements SpanRasterizer {
    
    protected boolean useMaterial = false;
    protected boolean useTexture = false;
    /**
     * When set together with a texture, each texel channel is multiplied by the current colour,
     * and the material's emissive colour and transparency apply; when clear, texels are copied and
     * blended only by the texture's own alpha.
     */
    protected boolean modulateTexture = false;
   
    /**
     * Copied from the texture in setMode; it picks the span loop that divides by depth every 16
     * pixels, and it changes the units of maxFixedU and maxFixedV.
     */
    boolean perspectiveCorrect = false;
    
    private boolean enabled = true;
    /**
     * Texel channels indexed [v][u], one unsigned byte per texel read with & 255; green and blue
     * fall back to the red array when the texture lacks them, so a single-channel texture comes
     * out grey.
     */
    private byte texRed[][], texGreen[][], texBlue[][], texAlpha[][];
    /**
     * Largest valid texel column and row, width - 1 and height - 1, used as the clamp limits.
     */
    private int texMaxU, texMaxV;
    /**
     * Texture coordinates of the three corners after scaling by maxFixedU and maxFixedV, matched
     * to the corner order after any flip.
     */
    float texU0, texV0, texU1, texV1, texU2, texV2;
    private boolean hasAlphaTexture;
    
    /**
     * Corner colour channels as 0..255 shifted left 19 bits, so per-pixel colour steps keep a
     * fraction and >> 19 recovers the byte; 255 << 19 is 133693440, well inside int range.
     */
    int colR0, colR1, colR2, colG0, colG1, colG2, colB0, colB1, colB2;
    private boolean hasVertexColors;
    boolean shadeVertices;
    /**
     * Packed 0xRRGGBB with emissive already added and each channel clamped to 0..255; written
     * unchanged when neither vertex shading nor transparency applies.
     */
    private int flatColor;
    
    /**
     * Fourth vertex component of each corner, handed to the edge walkers with that corner's other
     * values.
     */
    float w0, w1, w2;
    
    private boolean materialSet;
    private boolean hasEmissive;
    private boolean hasTransparency;
    /**
     * Diffuse and emissive channels scaled to 0..255; opacity is 0..255 with 255 opaque, and
     * inverseOpacity = 255 - opacity weights the pixel already on screen.
     */
    private int diffuseR, diffuseG, diffuseB;
    private int emissiveR, emissiveG, emissiveB;
    private int opacity, inverseOpacity;
    
    /**
     * clampU holds when the target does not repeat in S (clampV likewise for T); otherwise
     * coordinates outside the texture wrap.
     */
    private boolean clampU, clampV;
    private int maxFixedU, maxFixedV;
    
    int scanlineWidth;
    /**
     * Device height in rows; rasterizeSpans scales it to 1/16 pixel to reject triangles lying
     * wholly below the screen.
     */
    private int clipHeight;
    
    /**
     * The device's dirty rectangle as [minX, minY, maxX, maxY]; every drawn triangle can only
     * widen it.
     */
    private int[] bounds;
    /**
     * Same layout as the device pixels; a pixel is drawn only when its depth value is strictly
     * greater than the stored one.
     */
    private float[] depthBuffer;
    
    /**
     * The three edge walkers and the gradient are created once and re-initialized for every
     * triangle, each holding a reference back to this rasterizer.
     */
    private S3DSimpleTriangleEdge longEdge = new S3DSimpleTriangleEdge(this);
    private S3DSimpleTriangleEdge upperEdge = new S3DSimpleTriangleEdge(this);
    private S3DSimpleTriangleEdge lowerEdge = new S3DSimpleTriangleEdge(this);
    private S3DSimpleTriangleGradient gradient = new S3DSimpleTriangleGradient(this);
    
    private static final int SUBPIXEL_BITS = 16;
    private static final float FIXED_POINT_SCALE = 4096.0F;
    /**
     * Entry n is 65536 / n, so multiplying a texel distance by it gives a 16.16 fixed-point step
     * spread over n pixels.
     */
    static final float[] reciprocalTable = new float[16];
    
    /**
     * Caches device and target state that rasterizeTriangle and rasterizeSpans read without
     * checking, so it has to run before them.
     */
    protected final void setMode(int mode) {
        this.scanlineWidth = this.device.getWidth();
        this.clipHeight = this.device.getHeight();
        this.bounds = this.device.dirtyRect;
        this.depthBuffer = this.device.depthBuffer;
        // A texture flag with no texture is cleared here, so later steps never read the null
        // channel arrays.
        if (this.useTexture) {
            TextureMap texture = this.target.texture;
            if (texture != null) {
                this.texRed = texture.redChannel;
                this.texGreen = texture.greenChannel == null ? this.texRed : texture.greenChannel;
                this.texBlue = texture.blueChannel == null ? this.texRed : texture.blueChannel;
                this.texAlpha = texture.alphaChannel;
                // The alpha channel is only read when the texture format is 2 or 4.
                this.hasAlphaTexture = texture.format == 2 || texture.format == 4;
                this.clampU = !this.target.repeatS;
                this.clampV = !this.target.repeatT;
                this.perspectiveCorrect = texture.perspectiveCorrect;
                int width = texture.width;
                int height = texture.height;
                this.texMaxU = width - 1;
                this.texMaxV = height - 1;
                // The perspective loop multiplies by 65536 itself, so it wants texel units; the
                // affine loop wants 16.16 directly. For width 64, a coordinate of 1.0 becomes 63
                // or 4194303, and both land on texel 63.
                this.maxFixedU = this.perspectiveCorrect ? this.texMaxU : (width << 16) - 1;
                this.maxFixedV = this.perspectiveCorrect ? this.texMaxV : (height << 16) - 1;
            } else {
                this.useTexture = false;
            }
        }

        if (this.useMaterial) {
            // smoothShading follows the target's transparency; when true the diffuse colour is
            // zeroed and colours come from vertexAlphas or vertexShades instead.
            this.smoothShading = this.target.transparency;
            Material material = this.target.material;
            if (material != null) {
                this.materialSet = true;
                if (!this.smoothShading) {
                    float[] diffuse = material.diffuseColor.getValue();
                    this.diffuseR = (int)(diffuse[0] * 255.0F);
                    this.diffuseG = (int)(diffuse[1] * 255.0F);
                    this.diffuseB = (int)(diffuse[2] * 255.0F);
                } else {
                    this.diffuseB = 0;
                    this.diffuseG = 0;
                    this.diffuseR = this.diffuseB;
                }

                this.hasEmissive = material.emissiveColor != null;
                if (this.hasEmissive) {
                    float[] emissive = material.emissiveColor.getValue();
                    this.emissiveR = (int)(emissive[0] * 255.0F);
                    this.emissiveG = (int)(emissive[1] * 255.0F);
                    this.emissiveB = (int)(emissive[2] * 255.0F);
                    // Emissive counts only if some channel is still above zero after scaling;
                    // 0.002 * 255 = 0.51 truncates to 0, so such a colour is treated as absent.
                    this.hasEmissive = this.emissiveR > 0 || this.emissiveG > 0 || this.emissiveB > 0;
                }

                this.hasTransparency = material.transparency != null;
                if (this.hasTransparency) {
                    // Transparency 0.25 gives opacity (int)(0.75 * 255) = 191 and inverse 64;
                    // transparency 0 gives 255, which clears hasTransparency; transparency 1 gives
                    // 0, and rasterizeTriangle then skips the triangle.
                    this.opacity = (int)((1.0F - material.transparency.getValue()) * 255.0F);
                    this.inverseOpacity = 255 - this.opacity;
                    this.hasTransparency = this.opacity < 255;
                }
            } else {
                // Without a material the shape is drawn unlit white, as the point and line sets are.
                this.materialSet = false;
                this.diffuseR = this.diffuseG = this.diffuseB = 255;
                this.hasEmissive = false;
                this.hasTransparency = false;
            }
        }

    }
    
    /**
     * Loads one triangle's corner data into fields and draws it, always returning true, even when
     * a fully transparent material skips drawing; flags is passed unchanged to rasterizeSpans.
     */
    protected final boolean rasterizeTriangle(TriangleArray triangles, int triangle, int flags) {
        // A flipped triangle swaps its second and third corners for positions, texture coordinates
        // and colours alike, so all three stay matched.
        boolean flipped = this.flipFlags[triangle];
        int index = triangle * 3;
        int base = index;
        int vertex0 = this.triangleIndices[index++];
        int vertex1;
        int vertex2;
        if (flipped) {
            vertex2 = this.triangleIndices[index++];
            vertex1 = this.triangleIndices[index++];
        } else {
            vertex1 = this.triangleIndices[index++];
            vertex2 = this.triangleIndices[index++];
        }
        // four floats per vertex: x, y, z, w
        int offset0 = vertex0 << 2;
        int offset1 = vertex1 << 2;
        int offset2 = vertex2 << 2;
        float x0 = this.vertices[offset0++];
        float y0 = this.vertices[offset0++];
        // The pre-increment skips the third float and reads the fourth into w0.
        this.w0 = this.vertices[++offset0];
        float x1 = this.vertices[offset1++];
        float y1 = this.vertices[offset1++];
        this.w1 = this.vertices[++offset1];
        float x2 = this.vertices[offset2++];
        float y2 = this.vertices[offset2++];
        this.w2 = this.vertices[++offset2];
        if (this.useTexture) {
            // Texture coordinates are stored two per triangle corner in vertexDepths rather than
            // per shared vertex, so this triangle's six floats start at triangle * 6, i.e. base <<
            // 1.
            int tex0 = base << 1;
            int tex1;
            int tex2;
            if (flipped) {
                tex2 = tex0 + 2;
                tex1 = tex2 + 2;
            } else {
                tex1 = tex0 + 2;
                tex2 = tex1 + 2;
            }

            // Scaled into the units chosen in setMode; in the affine case 0.5 on a 64-wide texture
            // gives 0.5 * 4194303, about 2097151, which is texel 31 in 16.16.
            this.texU0 = this.vertexDepths[tex0++] * this.maxFixedU;
            this.texV0 = this.vertexDepths[tex0] * this.maxFixedV;
            this.texU1 = this.vertexDepths[tex1++] * this.maxFixedU;
            this.texV1 = this.vertexDepths[tex1] * this.maxFixedV;
            this.texU2 = this.vertexDepths[tex2++] * this.maxFixedU;
            this.texV2 = this.vertexDepths[tex2] * this.maxFixedV;
        }

        if (this.useMaterial) {
            // Opacity 0 comes from transparency 1.0; the triangle is dropped with no pixel or
            // depth write.
            if (this.hasTransparency && this.opacity == 0) {
                return true;
            }

            float[] colors = null;
            float[] shades = null;
            // Picks the colour source: smooth shading uses vertexAlphas as per-corner RGB, else
            // vertexShades as one RGB; otherwise vCoords as per-corner RGB, else uCoords as one
            // RGB; with none, the diffuse colour is used.
            if (this.smoothShading) {
                if (this.vertexAlphas != null) {
                    colors = this.vertexAlphas;
                    shades = null;
                } else {
                    colors = null;
                    shades = this.vertexShades;
                }
            } else if (this.vCoords != null) {
                colors = this.vCoords;
                shades = null;
            } else if (this.uCoords != null) {
                colors = null;
                shades = this.uCoords;
            }

            if (colors != null) {
                this.hasVertexColors = true;
                // Per-corner colours are three floats per corner, so this triangle starts at
                // triangle * 9.
                int color0 = base * 3;
                int color1;
                int color2;
                if (flipped) {
                    color2 = color0 + 3;
                    color1 = color2 + 3;
                } else {
                    color1 = color0 + 3;
                    color2 = color1 + 3;
                }

                // For example 0.5 becomes 127 and then 127 << 19 = 66584576.
                this.colR0 = (int)(colors[color0++] * 255.0F) << 19;
                this.colG0 = (int)(colors[color0++] * 255.0F) << 19;
                this.colB0 = (int)(colors[color0] * 255.0F) << 19;
                this.colR1 = (int)(colors[color1++] * 255.0F) << 19;
                this.colG1 = (int)(colors[color1++] * 255.0F) << 19;
                this.colB1 = (int)(colors[color1] * 255.0F) << 19;
                this.colR2 = (int)(colors[color2++] * 255.0F) << 19;
                this.colG2 = (int)(colors[color2++] * 255.0F) << 19;
                this.colB2 = (int)(colors[color2] * 255.0F) << 19;
            } else if (shades != null) {
                this.hasVertexColors = false;
                // This source gives one RGB for the whole triangle, three floats from base; only
                // corner 0 is set, and that suffices because rasterizeSpans never steps the colour
                // when shadeVertices is false.
                int shade = base;
                this.colR0 = (int)(shades[shade++] * 255.0F);
                this.colG0 = (int)(shades[shade++] * 255.0F);
                this.colB0 = (int)(shades[shade] * 255.0F);
                int red = this.colR0;
                int green = this.colG0;
                int blue = this.colB0;
                if (this.hasEmissive) {
                    red += this.emissiveR;
                    green += this.emissiveG;
                    blue += this.emissiveB;
                }

                // For example shades 0.5 give 127, and an emissive red of 200 makes 327, which
                // clamps to 255: flatColor = 255 << 16 + 127 << 8 + 127.
                this.flatColor = ((red < 0 ? 0 : (red > 255 ? 255 : red)) << 16) + ((green < 0 ? 0 : (green > 255 ? 255 : green)) << 8) + (blue < 0 ? 0 : (blue > 255 ? 255 : blue));
                // Kept shifted so the modulated texture path can read the colour back with >> 19.
                this.colR0 <<= 19;
                this.colG0 <<= 19;
                this.colB0 <<= 19;
            } else {
                this.hasVertexColors = false;
                int red = this.diffuseR;
                int green = this.diffuseG;
                int blue = this.diffuseB;
                if (this.hasEmissive) {
                    red += this.emissiveR;
                    green += this.emissiveG;
                    blue += this.emissiveB;
                }

                this.flatColor = ((red < 0 ? 0 : (red > 255 ? 255 : red)) << 16) + ((green < 0 ? 0 : (green > 255 ? 255 : green)) << 8) + (blue < 0 ? 0 : (blue > 255 ? 255 : blue));
                // A modulated texture reads the colour as red >> 19, as on the shaded path.
                this.colR0 = this.diffuseR << 19;
                this.colG0 = this.diffuseG << 19;
                this.colB0 = this.diffuseB << 19;
            }
        }

        // Colour is interpolated across the triangle only with a material and per-corner colours;
        // otherwise red, green and blue stay at corner 0.
        this.shadeVertices = this.useMaterial && this.hasVertexColors;
        // Converts to 1/16 pixel, truncating toward zero: x = 10.53 becomes 168.
        this.rasterizeSpans((int)(x0 * 16.0F), (int)(y0 * 16.0F), (int)(x1 * 16.0F), (int)(y1 * 16.0F), (int)(x2 * 16.0F), (int)(y2 * 16.0F), flags);
        return true;
    }
    
    // screen coordinates are given in 1/16 pixel units
    private final void rasterizeSpans(int x0, int y0, int x1, int y1, int x2, int y2, int flags) {
        // Screen height in the same 1/16 units, e.g. 480 rows give 7680.
        int maxY = this.clipHeight << 4;
        int splitOnLeft = 0;
        // Has to run before the edges are initialized, since initialize receives the gradient and
        // reads the uWeighted and vWeighted arrays it fills.
        this.gradient.computeGradients(x0, y0, x1, y1, x2, y2);
        // The six branches find the top, middle and bottom corners and reject a triangle whose
        // bottom lies above row 0 or whose top lies at or below maxY. When the corners run 0,1,2
        // cyclically from the top, the middle corner sits on the right; in reverse order it sits
        // on the left and splitOnLeft is 1. Sides are chosen from this order alone, never by
        // comparing x.
        if (y0 < y1) {
            if (y2 < y0) {
                if (y1 < 0) {
                    return;
                }

                if (y2 >= maxY) {
                    return;
                }

                // Here longEdge runs top to bottom, upperEdge top to middle and lowerEdge middle
                // to bottom, each started from its upper corner's texture, colour, w and weighted
                // coordinates.
                this.longEdge.initialize(this.gradient, x2, y2, x1, y1, this.texU2, this.texV2, this.colR2, this.colG2, this.colB2, this.w2, this.gradient.uWeighted[2], this.gradient.vWeighted[2]);
                this.upperEdge.initialize(this.gradient, x2, y2, x0, y0, this.texU2, this.texV2, this.colR2, this.colG2, this.colB2, this.w2, this.gradient.uWeighted[2], this.gradient.vWeighted[2]);
                this.lowerEdge.initialize(this.gradient, x0, y0, x1, y1, this.texU0, this.texV0, this.colR0, this.colG0, this.colB0, this.w0, this.gradient.uWeighted[0], this.gradient.vWeighted[0]);
            } else if (y1 < y2) {
                if (y2 < 0) {
                    return;
                }

                if (y0 >= maxY) {
                    return;
                }

                this.longEdge.initialize(this.gradient, x0, y0, x2, y2, this.texU0, this.texV0, this.colR0, this.colG0, this.colB0, this.w0, this.gradient.uWeighted[0], this.gradient.vWeighted[0]);
                this.upperEdge.initialize(this.gradient, x0, y0, x1, y1, this.texU0, this.texV0, this.colR0, this.colG0, this.colB0, this.w0, this.gradient.uWeighted[0], this.gradient.vWeighted[0]);
                this.lowerEdge.initialize(this.gradient, x1, y1, x2, y2, this.texU1, this.texV1, this.colR1, this.colG1, this.colB1, this.w1, this.gradient.uWeighted[1], this.gradient.vWeighted[1]);
            } else {
                if (y1 < 0) {
                    return;
                }

                if (y0 >= maxY) {
                    return;
                }

                // In the split cases longEdge holds the short top-to-middle edge and upperEdge the
                // long edge, so the first half can still use longEdge on the left and upperEdge on
                // the right.
                this.longEdge.initialize(this.gradient, x0, y0, x2, y2, this.texU0, this.texV0, this.colR0, this.colG0, this.colB0, this.w0, this.gradient.uWeighted[0], this.gradient.vWeighted[0]);
                this.upperEdge.initialize(this.gradient, x0, y0, x1, y1, this.texU0, this.texV0, this.colR0, this.colG0, this.colB0, this.w0, this.gradient.uWeighted[0], this.gradient.vWeighted[0]);
                this.lowerEdge.initialize(this.gradient, x2, y2, x1, y1, this.texU2, this.texV2, this.colR2, this.colG2, this.colB2, this.w2, this.gradient.uWeighted[2], this.gradient.vWeighted[2]);
                splitOnLeft = 1;
            }
        } else if (y2 < y1) {
            if (y0 < 0) {
                return;
            }

            if (y2 >= maxY) {
                return;
            }

            this.longEdge.initialize(this.gradient, x2, y2, x1, y1, this.texU2, this.texV2, this.colR2, this.colG2, this.colB2, this.w2, this.gradient.uWeighted[2], this.gradient.vWeighted[2]);
            this.upperEdge.initialize(this.gradient, x2, y2, x0, y0, this.texU2, this.texV2, this.colR2, this.colG2, this.colB2, this.w2, this.gradient.uWeighted[2], this.gradient.vWeighted[2]);
            this.lowerEdge.initialize(this.gradient, x1, y1, x0, y0, this.texU1, this.texV1, this.colR1, this.colG1, this.colB1, this.w1, this.gradient.uWeighted[1], this.gradient.vWeighted[1]);
            splitOnLeft = 1;
        } else if (y0 < y2) {
            if (y2 < 0) {
                return;
            }

            if (y1 >= maxY) {
                return;
            }

            this.longEdge.initialize(this.gradient, x1, y1, x0, y0, this.texU1, this.texV1, this.colR1, this.colG1, this.colB1, this.w1, this.gradient.uWeighted[1], this.gradient.vWeighted[1]);
            this.upperEdge.initialize(this.gradient, x1, y1, x2, y2, this.texU1, this.texV1, this.colR1, this.colG1, this.colB1, this.w1, this.gradient.uWeighted[1], this.gradient.vWeighted[1]);
            this.lowerEdge.initialize(this.gradient, x0, y0, x2, y2, this.texU0, this.texV0, this.colR0, this.colG0, this.colB0, this.w0, this.gradient.uWeighted[0], this.gradient.vWeighted[0]);
            splitOnLeft = 1;
        } else {
            if (y0 < 0) {
                return;
            }

            if (y1 >= maxY) {
                return;
            }

            this.longEdge.initialize(this.gradient, x1, y1, x0, y0, this.texU1, this.texV1, this.colR1, this.colG1, this.colB1, this.w1, this.gradient.uWeighted[1], this.gradient.vWeighted[1]);
            this.upperEdge.initialize(this.gradient, x1, y1, x2, y2, this.texU1, this.texV1, this.colR1, this.colG1, this.colB1, this.w1, this.gradient.uWeighted[1], this.gradient.vWeighted[1]);
            this.lowerEdge.initialize(this.gradient, x2, y2, x0, y0, this.texU2, this.texV2, this.colR2, this.colG2, this.colB2, this.w2, this.gradient.uWeighted[2], this.gradient.vWeighted[2]);
        }

        float uEnd = 0.0F;
        float vEnd = 0.0F;
        int uFixed = 0;
        int vFixed = 0;
        // Flag bit 2 turns on bilinear filtering; bit 1 keeps the alpha channel on nearest-texel
        // sampling even then.
        boolean bilinear = (flags & 2) > 0;
        boolean bilinearAlpha = bilinear && (flags & 1) <= 0;
        int u1 = 0;
        // Carried between rows and blocks; 255 is only a starting value, since every bilinear
        // pixel recomputes the fractions before use.
        int uFrac = 255;
        int v1 = 0;
        int vFrac = 255;

        // Any exception raised while filling ends this triangle at once; pixels and depths already
        // written, and the widened dirty rectangle, remain.
        try {
            boolean firstHalf = true;
            // rowEdge is the short edge of the current half and is always also left or right, so
            // advancing those two is what runs its row count down.
            S3DSimpleTriangleEdge rowEdge = splitOnLeft != 0 ? this.longEdge : this.upperEdge;
            S3DSimpleTriangleEdge left = this.longEdge;
            S3DSimpleTriangleEdge right = this.upperEdge;
            int red = this.colR0;
            int green = this.colG0;
            int blue = this.colB0;

            while (true) {
                // Widens the dirty rectangle's rows to this half's row range before any of its
                // rows are filled.
                this.bounds[1] = rowEdge.startRow < this.bounds[1] ? rowEdge.startRow : this.bounds[1];
                this.bounds[3] = rowEdge.endRow > this.bounds[3] ? rowEdge.endRow : this.bounds[3];

                while (rowEdge.rowsLeft > 0) {
                    this.bounds[0] = left.xFixed < this.bounds[0] ? left.xFixed : this.bounds[0];
                    this.bounds[2] = right.xFixed > this.bounds[2] ? right.xFixed : this.bounds[2];
                    // Index of the span's first pixel, shared by device.pixels and depthBuffer.
                    int pixel = left.pixelIndex;
                    if (this.useTexture && this.perspectiveCorrect) {
                        // texture coordinates are divided exactly every 16 pixels and interpolated linearly between
                        int spanWidth = right.xFixed - left.xFixed;
                        float blockDepth = left.depth + this.gradient.depthDxSpan;
                        float blockUW = left.uFloat + this.gradient.uWeightedDxSpan;
                        float blockVW = left.vFloat + this.gradient.vWeightedDxSpan;
                        // left.uFloat is u weighted by depth, so dividing by depth recovers the
                        // true coordinate at the span start.
                        float invDepth = 1.0F / left.depth;
                        float uStart = invDepth * left.uFloat;
                        float vStart = invDepth * left.vFloat;
                        int uStep = 0;
                        int vStep = 0;
                        int blocks = spanWidth >> 4;
                        int remainder = spanWidth % 16;
                        float depth = left.depth;
                        if (this.shadeVertices) {
                            red = left.colorR;
                            green = left.colorG;
                            blue = left.colorB;
                        }

                        while (true) {
                            int count = 16;
                            int last = 0;
                            int fullBlock = 0;
                            float invBlockDepth;
                            // For a full block the coordinate at its end is divided out exactly,
                            // using the depth and weighted coordinates one block further along.
                            if (blocks-- > 0) {
                                fullBlock = 1;
                                invBlockDepth = 1.0F / blockDepth;
                                uEnd = invBlockDepth * blockUW;
                                vEnd = invBlockDepth * blockVW;
                                // uRound rounds to the nearest texel: half a texel, 32768 or 32767 chosen in computeGradients by the
                                // direction u changes across the span.
                                uFixed = (int)(uStart * 65536.0F + this.gradient.uRound);
                                vFixed = (int)(vStart * 65536.0F + this.gradient.vRound);
                                // Multiplying by 4096 is 65536 / 16, a 16.16 step for each of the
                                // 16 pixels: going from u 10 to 12 gives 8192, an eighth of a
                                // texel per pixel.
                                uStep = (int)((uEnd - uStart) * 4096.0F);
                                vStep = (int)((vEnd - vStart) * 4096.0F);
                            } else {
                                // With last = -1 the loop below runs count + 1 times, which covers
                                // the tail's pixels.
                                last = -1;
                                if (remainder == 0) {
                                    break;
                                }

                                // Depth at the span's last pixel, one valueDx back from the right
                                // edge.
                                invBlockDepth = 1.0F / (right.depth - this.gradient.valueDx);
                                uFixed = (int)(uStart * 65536.0F + this.gradient.uRound);
                                vFixed = (int)(vStart * 65536.0F + this.gradient.vRound);
                                // After the decrement the tail has remainder steps between its
                                // first and last pixel; a tail of 5 gives 4 steps of (uEnd -
                                // uStart) * 16384. A tail of 1 needs no step and draws a single
                                // pixel.
                                if (--remainder != 0) {
                                    uEnd = invBlockDepth * (right.uFloat - this.gradient.uWeightedDx);
                                    vEnd = invBlockDepth * (right.vFloat - this.gradient.vWeightedDx);
                                    uStep = (int)((uEnd - uStart) * reciprocalTable[remainder]);
                                    vStep = (int)((vEnd - vStart) * reciprocalTable[remainder]);
                                }

                                count = remainder;
                            }

                            // A full block runs count 15 down to 0, 16 pixels; a tail of 5 runs 3
                            // down to -1, 5 pixels.
                            while (--count >= last) {
                                // Strictly greater: a pixel at equal depth keeps what is already
                                // there.
                                if (depth > this.depthBuffer[pixel]) {
                                    boolean writeDepth = true;
                                    int tu;
                                    int tv;
                                    if (bilinear) {
                                        // Subtracting about half a texel aligns the sample with
                                        // texel centres: uFixed for 5.75 texels is 376832, less
                                        // 32767 gives 344065, so tu = 5 and uFrac = 16385 >> 8 =
                                        // 64, a quarter of the way to texel 6.
                                        tu = uFixed - 32767 >> 16;
                                        tv = vFixed - 32767 >> 16;
                                        u1 = tu + 1;
                                        uFrac = uFixed - 32767 - (tu << 16) >> 8;
                                        v1 = tv + 1;
                                        vFrac = vFixed - 32767 - (tv << 16) >> 8;
                                    } else {
                                        tu = uFixed >> 16;
                                        tv = vFixed >> 16;
                                    }

                                    // Clamping pins coordinates outside the texture to its edge
                                    // texel.
                                    if (this.clampU) {
                                        if (tu < 0) {
                                            tu = 0;
                                        } else if (tu > this.texMaxU) {
                                            tu = this.texMaxU;
                                        }
                                    } else if (tu < 0) {
                                        tu = this.texMaxU + tu % this.texMaxU;
                                    } else if (tu > this.texMaxU) {
                                        tu %= this.texMaxU;
                                    }

                                    if (this.clampV) {
                                        if (tv < 0) {
                                            tv = 0;
                                        } else if (tv > this.texMaxV) {
                                            tv = this.texMaxV;
                                        }
                                    } else if (tv < 0) {
                                        tv = this.texMaxV + tv % this.texMaxV;
                                    } else if (tv > this.texMaxV) {
                                        tv %= this.texMaxV;
                                    }

                                    if (bilinear) {
                                        if (this.clampU) {
                                            if (u1 < 0) {
                                                u1 = 0;
                                            } else if (u1 > this.texMaxU) {
                                                u1 = this.texMaxU;
                                            }
                                        } else if (u1 < 0) {
                                            u1 = this.texMaxU + u1 % this.texMaxU;
                                        } else if (u1 > this.texMaxU) {
                                            u1 %= this.texMaxU;
                                        }

                                        if (this.clampV) {
                                            if (v1 < 0) {
                                                v1 = 0;
                                            } else if (v1 > this.texMaxV) {
                                                v1 = this.texMaxV;
                                            }
                                        } else if (v1 < 0) {
                                            v1 = this.texMaxV + v1 % this.texMaxV;
                                        } else if (v1 > this.texMaxV) {
                                            v1 %= this.texMaxV;
                                        }
                                    }

                                    if (this.modulateTexture) {
                                        int texR;
                                        int texG;
                                        int texB;
                                        if (bilinear) {
                                            // Texel times colour, divided by 256: texel 200 with
                                            // red 255 gives 51000 >> 8 = 199.
                                            texR = this.sampleBilinear(this.texRed, tu, tv, u1, v1, uFrac, vFrac) * (red >> 19) >> 8;
                                            texG = this.sampleBilinear(this.texGreen, tu, tv, u1, v1, uFrac, vFrac) * (green >> 19) >> 8;
                                            texB = this.sampleBilinear(this.texBlue, tu, tv, u1, v1, uFrac, vFrac) * (blue >> 19) >> 8;
                                        } else {
                                            texR = (this.texRed[tv][tu] & 255) * (red >> 19) >> 8;
                                            texG = (this.texGreen[tv][tu] & 255) * (green >> 19) >> 8;
                                            texB = (this.texBlue[tv][tu] & 255) * (blue >> 19) >> 8;
                                        }

                                        if (this.hasEmissive) {
                                            texR += this.emissiveR;
                                            texG += this.emissiveG;
                                            texB += this.emissiveB;
                                        }

                                        // With both, alpha is opacity times texel alpha over 256,
                                        // e.g. 191 * 128 >> 8 = 95.
                                        if (this.hasTransparency || this.hasAlphaTexture) {
                                            int alpha;
                                            if (this.hasTransparency && this.hasAlphaTexture) {
                                                alpha = this.opacity * (bilinearAlpha ? this.sampleBilinear(this.texAlpha, tu, tv, u1, v1, uFrac, vFrac) : this.texAlpha[tv][tu] & 255) >> 8;
                                            } else if (this.hasTransparency) {
                                                alpha = this.opacity;
                                            } else {
                                                alpha = bilinearAlpha ? this.sampleBilinear(this.texAlpha, tu, tv, u1, v1, uFrac, vFrac) : this.texAlpha[tv][tu] & 255;
                                            }

                                            // A fully transparent texel writes neither colour nor
                                            // depth, so surfaces behind it can still be drawn
                                            // later.
                                            if (alpha == 0) {
                                                writeDepth = false;
                                            } else {
                                                int inverse = 255 - alpha;
                                                int dest = this.device.pixels[pixel];
                                                // Blend with 8-bit weights: alpha 191, source 200
                                                // and destination 100 give 64 * 100 >> 8 = 25 plus
                                                // 191 * 200 >> 8 = 149, i.e. 174.
                                                int blendR = (inverse * (dest >> 16 & 255) >> 8) + (alpha * texR >> 8);
                                                int blendG = (inverse * (dest >> 8 & 255) >> 8) + (alpha * texG >> 8);
                                                int blendB = (inverse * (dest & 255) >> 8) + (alpha * texB >> 8);
                                                this.device.pixels[pixel] = ((blendR < 0 ? 0 : (blendR > 255 ? 255 : blendR)) << 16) + ((blendG < 0 ? 0 : (blendG > 255 ? 255 : blendG)) << 8) + (blendB < 0 ? 0 : (blendB > 255 ? 255 : blendB));
                                            }
                                        } else {
                                            this.device.pixels[pixel] = ((texR < 0 ? 0 : (texR > 255 ? 255 : texR)) << 16) + ((texG < 0 ? 0 : (texG > 255 ? 255 : texG)) << 8) + (texB < 0 ? 0 : (texB > 255 ? 255 : texB));
                                        }
                                    } else if (this.hasAlphaTexture) {
                                        int alpha = bilinearAlpha ? this.sampleBilinear(this.texAlpha, tu, tv, u1, v1, uFrac, vFrac) : this.texAlpha[tv][tu] & 255;
                                        if (alpha == 0) {
                                            writeDepth = false;
                                        }

                                        // Fully opaque texels are copied without a blend.
                                        if (alpha == 255) {
                                            if (bilinear) {
                                                this.device.pixels[pixel] = (this.sampleBilinear(this.texRed, tu, tv, u1, v1, uFrac, vFrac) << 16) + (this.sampleBilinear(this.texGreen, tu, tv, u1, v1, uFrac, vFrac) << 8) + this.sampleBilinear(this.texBlue, tu, tv, u1, v1, uFrac, vFrac);
                                            } else {
                                                this.device.pixels[pixel] = ((this.texRed[tv][tu] & 255) << 16) + ((this.texGreen[tv][tu] & 255) << 8) + (this.texBlue[tv][tu] & 255);
                                            }
                                        } else {
                                            int inverse = 255 - alpha;
                                            int dest = this.device.pixels[pixel];
                                            int blendR = (inverse * (dest >> 16 & 255) >> 8) + (alpha * (this.texRed[tv][tu] & 255) >> 8);
                                            int blendG = (inverse * (dest >> 8 & 255) >> 8) + (alpha * (this.texGreen[tv][tu] & 255) >> 8);
                                            int blendB = (inverse * (dest & 255) >> 8) + (alpha * (this.texBlue[tv][tu] & 255) >> 8);
                                            this.device.pixels[pixel] = ((blendR < 0 ? 0 : (blendR > 255 ? 255 : blendR)) << 16) + ((blendG < 0 ? 0 : (blendG > 255 ? 255 : blendG)) << 8) + (blendB < 0 ? 0 : (blendB > 255 ? 255 : blendB));
                                        }
                                    } else if (bilinear) {
                                        this.device.pixels[pixel] = (this.sampleBilinear(this.texRed, tu, tv, u1, v1, uFrac, vFrac) << 16) + (this.sampleBilinear(this.texGreen, tu, tv, u1, v1, uFrac, vFrac) << 8) + this.sampleBilinear(this.texBlue, tu, tv, u1, v1, uFrac, vFrac);
                                    } else {
                                        this.device.pixels[pixel] = ((this.texRed[tv][tu] & 255) << 16) + ((this.texGreen[tv][tu] & 255) << 8) + (this.texBlue[tv][tu] & 255);
                                    }

                                    // Skipped only when alpha came out 0.
                                    if (writeDepth) {
                                        this.depthBuffer[pixel] = depth;
                                    }
                                }

                                // Texture, colour and depth advance once per pixel, whether or not
                                // the depth test passed.
                                uFixed += uStep;
                                vFixed += vStep;
                                if (this.shadeVertices) {
                                    red += this.gradient.colorRDx;
                                    green += this.gradient.colorGDx;
                                    blue += this.gradient.colorBDx;
                                }

                                depth += this.gradient.valueDx;
                                ++pixel;
                            }

                            // A tail ends the span; after a full block the next one starts from
                            // this block's exactly divided end, so the linear steps never
                            // accumulate error across blocks.
                            if (fullBlock == 0) {
                                break;
                            }

                            float lastInvDepth = invBlockDepth;
                            uStart = uEnd;
                            vStart = vEnd;
                            blockDepth += this.gradient.depthDxSpan;
                            blockUW += this.gradient.uWeightedDxSpan;
                            blockVW += this.gradient.vWeightedDxSpan;
                        }
                    } else {
                        // Affine path: the edge supplies 16.16 coordinates directly and they step
                        // by a constant texSDxInt and texTDxInt per pixel.
                        if (this.useTexture) {
                            uFixed = left.texSFixed;
                            vFixed = left.texTFixed;
                        }

                        if (this.shadeVertices) {
                            red = left.colorR;
                            green = left.colorG;
                            blue = left.colorB;
                        }

                        float depth = left.depth;

                        // One iteration per pixel from the left edge's column up to, but not
                        // including, the right edge's.
                        for (int x = left.xFixed; x < right.xFixed; ++x) {
                            if (depth > this.depthBuffer[pixel]) {
                                boolean writeDepth = true;
                                if (this.useTexture) {
                                    int tu;
                                    int tv;
                                    if (bilinear) {
                                        tu = uFixed - 32767 >> 16;
                                        tv = vFixed - 32767 >> 16;
                                        u1 = tu + 1;
                                        uFrac = uFixed - 32767 - (tu << 16) >> 8;
                                        v1 = tv + 1;
                                        vFrac = vFixed - 32767 - (tv << 16) >> 8;
                                    } else {
                                        tu = uFixed >> 16;
                                        tv = vFixed >> 16;
                                    }

                                    if (this.clampU) {
                                        if (tu < 0) {
                                            tu = 0;
                                        } else if (tu > this.texMaxU) {
                                            tu = this.texMaxU;
                                        }
                                    } else if (tu < 0) {
                                        // Java's % keeps the sign of its left operand, so the
                                        // width is added and the result reduced again: width 64
                                        // and tu = -3 give 61, and tu = -64 gives 0.
                                        tu = (this.texMaxU + 1 + tu % (this.texMaxU + 1)) % (this.texMaxU + 1);
                                    } else if (tu > this.texMaxU) {
                                        tu %= this.texMaxU + 1;
                                    }

                                    if (this.clampV) {
                                        if (tv < 0) {
                                            tv = 0;
                                        } else if (tv > this.texMaxV) {
                                            tv = this.texMaxV;
                                        }
                                    } else if (tv < 0) {
                                        tv = (this.texMaxV + 1 + tv % (this.texMaxV + 1)) % (this.texMaxV + 1);
                                    } else if (tv > this.texMaxV) {
                                        tv %= this.texMaxV + 1;
                                    }

                                    if (bilinear) {
                                        if (this.clampU) {
                                            if (u1 < 0) {
                                                u1 = 0;
                                            } else if (u1 > this.texMaxU) {
                                                u1 = this.texMaxU;
                                            }
                                        } else if (u1 < 0) {
                                            u1 = (this.texMaxU + 1 + u1 % (this.texMaxU + 1)) % (this.texMaxU + 1);
                                        } else if (u1 > this.texMaxU) {
                                            u1 %= this.texMaxU + 1;
                                        }

                                        if (this.clampV) {
                                            if (v1 < 0) {
                                                v1 = 0;
                                            } else if (v1 > this.texMaxV) {
                                                v1 = this.texMaxV;
                                            }
                                        } else if (v1 < 0) {
                                            v1 = (this.texMaxV + 1 + v1 % (this.texMaxV + 1)) % (this.texMaxV + 1);
                                        } else if (v1 > this.texMaxV) {
                                            v1 %= this.texMaxV + 1;
                                        }
                                    }

                                    if (this.modulateTexture) {
                                        int texR;
                                        int texG;
                                        int texB;
                                        if (bilinear) {
                                            texR = this.sampleBilinear(this.texRed, tu, tv, u1, v1, uFrac, vFrac) * (red >> 19) >> 8;
                                            texG = this.sampleBilinear(this.texGreen, tu, tv, u1, v1, uFrac, vFrac) * (green >> 19) >> 8;
                                            texB = this.sampleBilinear(this.texBlue, tu, tv, u1, v1, uFrac, vFrac) * (blue >> 19) >> 8;
                                        } else {
                                            texR = (this.texRed[tv][tu] & 255) * (red >> 19) >> 8;
                                            texG = (this.texGreen[tv][tu] & 255) * (green >> 19) >> 8;
                                            texB = (this.texBlue[tv][tu] & 255) * (blue >> 19) >> 8;
                                        }

                                        if (this.hasEmissive) {
                                            texR += this.emissiveR;
                                            texG += this.emissiveG;
                                            texB += this.emissiveB;
                                        }

                                        if (this.hasTransparency || this.hasAlphaTexture) {
                                            int alpha;
                                            if (this.hasTransparency && this.hasAlphaTexture) {
                                                alpha = this.opacity * (bilinearAlpha ? this.sampleBilinear(this.texAlpha, tu, tv, u1, v1, uFrac, vFrac) : this.texAlpha[tv][tu] & 255) >> 8;
                                            } else if (this.hasTransparency) {
                                                alpha = this.opacity;
                                            } else {
                                                alpha = bilinearAlpha ? this.sampleBilinear(this.texAlpha, tu, tv, u1, v1, uFrac, vFrac) : this.texAlpha[tv][tu] & 255;
                                            }

                                            if (alpha == 0) {
                                                writeDepth = false;
                                            } else {
                                                int inverse = 255 - alpha;
                                                int dest = this.device.pixels[pixel];
                                                int blendR = (inverse * (dest >> 16 & 255) >> 8) + (alpha * texR >> 8);
                                                int blendG = (inverse * (dest >> 8 & 255) >> 8) + (alpha * texG >> 8);
                                                int blendB = (inverse * (dest & 255) >> 8) + (alpha * texB >> 8);
                                                this.device.pixels[pixel] = ((blendR < 0 ? 0 : (blendR > 255 ? 255 : blendR)) << 16) + ((blendG < 0 ? 0 : (blendG > 255 ? 255 : blendG)) << 8) + (blendB < 0 ? 0 : (blendB > 255 ? 255 : blendB));
                                            }
                                        } else {
                                            this.device.pixels[pixel] = ((texR < 0 ? 0 : (texR > 255 ? 255 : texR)) << 16) + ((texG < 0 ? 0 : (texG > 255 ? 255 : texG)) << 8) + (texB < 0 ? 0 : (texB > 255 ? 255 : texB));
                                        }
                                    } else if (this.hasAlphaTexture) {
                                        int alpha = bilinearAlpha ? this.sampleBilinear(this.texAlpha, tu, tv, u1, v1, uFrac, vFrac) : this.texAlpha[tv][tu] & 255;
                                        if (alpha == 0) {
                                            writeDepth = false;
                                        }

                                        if (alpha == 255) {
                                            if (bilinear) {
                                                this.device.pixels[pixel] = (this.sampleBilinear(this.texRed, tu, tv, u1, v1, uFrac, vFrac) << 16) + (this.sampleBilinear(this.texGreen, tu, tv, u1, v1, uFrac, vFrac) << 8) + this.sampleBilinear(this.texBlue, tu, tv, u1, v1, uFrac, vFrac);
                                            } else {
                                                this.device.pixels[pixel] = ((this.texRed[tv][tu] & 255) << 16) + ((this.texGreen[tv][tu] & 255) << 8) + (this.texBlue[tv][tu] & 255);
                                            }
                                        } else {
                                            int inverse = 255 - alpha;
                                            int dest = this.device.pixels[pixel];
                                            int blendR = (inverse * (dest >> 16 & 255) >> 8) + (alpha * (this.texRed[tv][tu] & 255) >> 8);
                                            int blendG = (inverse * (dest >> 8 & 255) >> 8) + (alpha * (this.texGreen[tv][tu] & 255) >> 8);
                                            int blendB = (inverse * (dest & 255) >> 8) + (alpha * (this.texBlue[tv][tu] & 255) >> 8);
                                            this.device.pixels[pixel] = ((blendR < 0 ? 0 : (blendR > 255 ? 255 : blendR)) << 16) + ((blendG < 0 ? 0 : (blendG > 255 ? 255 : blendG)) << 8) + (blendB < 0 ? 0 : (blendB > 255 ? 255 : blendB));
                                        }
                                    } else if (bilinear) {
                                        this.device.pixels[pixel] = (this.sampleBilinear(this.texRed, tu, tv, u1, v1, uFrac, vFrac) << 16) + (this.sampleBilinear(this.texGreen, tu, tv, u1, v1, uFrac, vFrac) << 8) + this.sampleBilinear(this.texBlue, tu, tv, u1, v1, uFrac, vFrac);
                                    } else {
                                        this.device.pixels[pixel] = ((this.texRed[tv][tu] & 255) << 16) + ((this.texGreen[tv][tu] & 255) << 8) + (this.texBlue[tv][tu] & 255);
                                    }
                                } else if (this.useMaterial) {
                                    if (!this.shadeVertices && !this.hasTransparency) {
                                        this.device.pixels[pixel] = this.flatColor;
                                    } else {
                                        int shadeR = red >> 19;
                                        int shadeG = green >> 19;
                                        int shadeB = blue >> 19;
                                        if (this.hasEmissive) {
                                            shadeR += this.emissiveR;
                                            shadeG += this.emissiveG;
                                            shadeB += this.emissiveB;
                                        }

                                        if (this.hasTransparency) {
                                            int dest = this.device.pixels[pixel];
                                            // Blends with the material's fixed opacity: opacity
                                            // 191, shade 200 over 100 gives 25 + 149 = 174.
                                            shadeR = (this.inverseOpacity * (dest >> 16 & 255) >> 8) + (this.opacity * shadeR >> 8);
                                            shadeG = (this.inverseOpacity * (dest >> 8 & 255) >> 8) + (this.opacity * shadeG >> 8);
                                            shadeB = (this.inverseOpacity * (dest & 255) >> 8) + (this.opacity * shadeB >> 8);
                                        }

                                        this.device.pixels[pixel] = ((shadeR < 0 ? 0 : (shadeR > 255 ? 255 : shadeR)) << 16) + ((shadeG < 0 ? 0 : (shadeG > 255 ? 255 : shadeG)) << 8) + (shadeB < 0 ? 0 : (shadeB > 255 ? 255 : shadeB));
                                    }
                                }

                                if (writeDepth) {
                                    this.depthBuffer[pixel] = depth;
                                }
                            }

                            if (this.useTexture) {
                                uFixed += this.gradient.texSDxInt;
                                vFixed += this.gradient.texTDxInt;
                            }

                            if (this.shadeVertices) {
                                red += this.gradient.colorRDx;
                                green += this.gradient.colorGDx;
                                blue += this.gradient.colorBDx;
                            }

                            depth += this.gradient.valueDx;
                            ++pixel;
                        }
                    }

                    // Both active edges step down one row, updating their x, pixel index, depth
                    // and coordinates for the next span.
                    left.advance();
                    right.advance();
                }

                // The second pass finishes the triangle, so returning here ends it.
                if (!firstHalf) {
                    return;
                }

                firstHalf = false;
                rowEdge = this.lowerEdge;
                // The lower edge replaces the short edge on whichever side holds the middle
                // corner, while the long edge keeps its side.
                left = splitOnLeft != 0 ? this.lowerEdge : this.longEdge;
                right = splitOnLeft != 0 ? this.upperEdge : this.lowerEdge;
            }
        } catch (Exception e) {
        }

    }
    
    // bilinear blend of four texels using 8-bit fractions
    private final int sampleBilinear(byte texels[][], int u0, int v0, int u1, int v1, int uFrac, int vFrac) {
        // Interpolates along u on the top row, then along the bottom row, then between them along
        // v, each weight out of 256: texels 100 and 200 with uFrac 64 give (64 * 100 >> 8) + 100 =
        // 125.
        int top = (uFrac * ((texels[v0][u1] & 255) - (texels[v0][u0] & 255)) >> 8) + (texels[v0][u0] & 255);
        int bottomLeft = texels[v1][u0] & 255;
        int bottom = (uFrac * ((texels[v1][u1] & 255) - bottomLeft) >> 8) + bottomLeft;
        // Both rows lie within 0..255, so the result does too and needs no clamp.
        int result = (vFrac * (bottom - top) >> 8) + top;
        return result;
    }
    
    static {
        int i;
        // Starts at 1 so no entry divides by zero; entry 0 stays 0 and is never read, because a
        // tail index lies between 1 and 14.
        i = 1;
        
        do {
            reciprocalTable[i] = 65536.0F / (float) i;
        } while (++i < 16);
    }
}
