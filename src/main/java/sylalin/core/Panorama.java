/*
 * Paints a cube-map environment into the background pixels of a rendered frame. update runs each
 * frame and reads the device size, the camera rotation and the field of view. When any of these
 * change, it rebuilds three per-pixel tables of unit view directions in fixed point. filter then
 * takes each pixel whose depth is zero, rotates its direction and picks the cube face on the
 * dominant axis. It turns the other two components into face coordinates and samples that face
 * with nearest or bilinear filtering. When the device reports isTextured, filter instead hands the
 * whole job to CubeMapApplier with the raw camera rotation, and filter relies on update having run
 * for the current frame size.
 */
package sylalin.core;

import java.awt.Graphics;

import sylalin.core.awt.AbstractRenderer;
import sylalin.math.MatUtil;

public class Panorama extends PostRenderEffect {

    /**
     * update acts only when this field's value is an EnvironmentCubeMap; otherwise it skips the
     * frame's setup and never reaches super.update.
     */
    public final NodeField environmentCubeMap = new NodeField(this, "environmentCubeMap", 0x10, null);

    /**
     * Copied into bilinearFiltering on each update that finds a cube map with an image; filter
     * reads only that copy.
     */
    public final BooleanField bilinearFilteringEnabled = new BooleanField(this, "bilinearFilteringEnabled", 0, false);

    private boolean bilinearFiltering = true;
    /**
     * Together with sizeChanged, these record what the direction tables were last built for, so
     * update can tell when they must be rebuilt.
     */
    private float lastFieldOfView = 0.0f;
    private int lastProjectionType = -1;
    private int imageWidth;
    private int imageHeight;
    private int renderWidth;
    /**
     * Set when the device size differs from imageWidth/imageHeight and cleared only after the
     * tables are rebuilt, so a resize seen while the isTextured path is active still forces a
     * rebuild later.
     */
    private boolean sizeChanged;
    private boolean identityRotation = false;
    private AbstractRenderer renderContext = null;

    /**
     * Per-pixel view directions, row-major with imageWidth entries per row, each component scaled
     * by FIXED_ONE; the x component is stored negated.
     */
    int[] xDirections = null;
    int[] yDirections = null;
    int[] zDirections = null;

    /**
     * 3x3 camera rotation in nine entries; on the isTextured path it holds the first nine camera
     * matrix entries copied as they are.
     */
    float[] rotationMatrix = new float[] { 1,0,0, 0,1,0, 0,0,1 };
    /**
     * The rotation scaled by FIXED_ONE, so the product of a direction component and an entry
     * carries a scale of about 2^28.
     */
    int[] fixedRotationMatrix = new int[9];
    float[] direction = new float[3];
    // fixed-point scale used for directions and the rotation matrix
    static final float FIXED_ONE = 16384.0f;
    /**
     * Must be set by update before filter runs; filter reads its faces and level parameters from
     * it.
     */
    EnvironmentCubeMap cubeMap;
    private static final int HALF_FRAME = Math.round(0.49990001f * 65536.0f);
    private static final int FIXED_SHIFT = 4;
    private static final int CHANNEL_BITS = 16;
    private static final float LEVEL_SCALE = 15.0f;
    private static final int MIP_SHIFT = 4;
    private static final int MIP_BITS = 12;
    private static final int[][] INTERPOLATION_TABLE = new int[16][512];
    /**
     * Scratch values for one bilinear sample, overwritten for every channel of every pixel.
     */
    private int minV;
    private int topRight;
    private int maxV;
    private int bottomRight;
    private int maxU;
    private int bottomRow;
    private int fractionU;
    private int fractionV;

    // INTERPOLATION_TABLE[level][delta + 255] holds round(delta * level / 15)
    static {
        int level = 0;
        while (level < 16) {
            int sample = 0;
            while (sample < 512) {
                int delta = sample - 255;
                // For level 8 and delta 30 this gives 30 * 8 / 15 = 16; the +255 offset lets delta
                // run from -255 to 256, so any difference of two unsigned bytes is a valid index.
                INTERPOLATION_TABLE[level][sample] = Math.round(((float)delta * level) / LEVEL_SCALE);
                sample++;
            }
            level++;
        }
    }

    /**
     * The pixels and depths arrays must hold at least imageWidth * imageHeight entries, scanned
     * row by row. When identityRotation is set, drawing is handed to CubeMapApplier and both
     * arrays are ignored.
     */
    public void filter(Graphics graphics, int[] pixels, float[] depths, int width, int height) {
        // When Node.flag is zero, each labelled block below takes the first case that matches and
        // both loops count down normally.
        int controlFlag = Node.flag;
        if (identityRotation) {
            renderPanorama(bilinearFiltering);
            return;
        }
        if (pixels == null || depths == null) {
            return;
        }

        // pixelIndex walks the frame row-major, in the same layout as the direction tables built
        // in update, so the frame must be imageWidth by imageHeight.
        int pixelIndex = 0;
        TextureMap[] faceImages = cubeMap.faceImages;
        // Per-frame level parameters: baseLevel and shiftAmount drive bilinear addressing,
        // levelIndex drives nearest addressing, maxLevel clamps the neighbour texel and scaleRatio
        // is subtracted before a bilinear lookup.
        boolean fractionShiftRight = cubeMap.downscaled;
        int nearestShift = cubeMap.levelIndex;
        int bilinearShift = cubeMap.baseLevel;
        int fractionShift = cubeMap.shiftAmount;
        int maxIndex = cubeMap.maxLevel;
        boolean[] faceHasTexture = cubeMap.faceHasTexture;
        int bilinearOffset = cubeMap.scaleRatio;
        int h = imageHeight;
        boolean skipRowCheck = controlFlag != 0;

        for (;;) {
            if (!skipRowCheck && --h < 0) {
                return;
            }
            skipRowCheck = false;
            int w = imageWidth;
            boolean skipColumnCheck = controlFlag != 0;
            for (;;) {
                if (!skipColumnCheck && --w < 0) {
                    break;
                }
                skipColumnCheck = false;
                // Only pixels whose depth is exactly zero are painted; pixels with any other depth
                // keep their colour.
                if (depths[pixelIndex] == 0.0f) {
                    int px = 0;
                    int py = 0;
                    int pz = 0;
                    int dx = xDirections[pixelIndex];
                    int dy = yDirections[pixelIndex];
                    int dz = zDirections[pixelIndex];
                    // Rotates the direction by the transposed matrix, taking entries down each
                    // column; x is negated once more here.
                    px = -(dx * fixedRotationMatrix[0] + dy * fixedRotationMatrix[3] + dz * fixedRotationMatrix[6]);
                    py = dx * fixedRotationMatrix[1] + dy * fixedRotationMatrix[4] + dz * fixedRotationMatrix[7];
                    pz = dx * fixedRotationMatrix[2] + dy * fixedRotationMatrix[5] + dz * fixedRotationMatrix[8];
                    // Shifting by 12 brings the divisor to a scale of 2^16, so a 2^28-scale
                    // component divided by it gives the ratio times 4096: px = 2^28 and pz = 2^27
                    // give denomX = 2^16 and du = -2048.
                    int denomX = px >> 12;
                    int denomY = py >> 12;
                    int denomZ = pz >> 12;

                    int abs_px = px > 0? px : - px;
                    int abs_py = py > 0? py : - py;
                    int abs_pz = pz > 0? pz : - pz;

                    int du = 0;
                    int dv = 0;
                    int faceIndex = 0;

                    // pick the cube face along the dominant axis
                    faceSelection: {
                        // +x gives face 2, -x face 0, +y face 5, -y face 4, -z face 3 and +z face
                        // 1; ties go to x before y before z.
                        if (abs_px >= abs_py && abs_px >= abs_pz) {
                            if (px >= 0) {
                                du = -pz / denomX;
                                dv = py / denomX;
                                faceIndex = 2;
                                if (controlFlag == 0) {
                                    break faceSelection;
                                }
                            }
                            du = -pz / denomX;
                            dv = -py / denomX;
                            faceIndex = 0;
                            if (controlFlag == 0) {
                                break faceSelection;
                            }
                        }

                        if (abs_py >= abs_px && abs_py >= abs_pz) {
                            if (py >= 0) {
                                du = px / denomY;
                                dv = -pz / denomY;
                                faceIndex = 5;
                                if (controlFlag == 0) {
                                    break faceSelection;
                                }
                            }
                            du = -px / denomY;
                            dv = -pz / denomY;
                            faceIndex = 4;
                            if (controlFlag == 0) {
                                break faceSelection;
                            }
                        }

                        if (pz <= 0) {
                            du = px / denomZ;
                            dv = -py / denomZ;
                            faceIndex = 3;
                            if (controlFlag != 0) {
                                du = px / denomZ;
                                dv = py / denomZ;
                                faceIndex = 1;
                            }
                        } else {
                            du = px / denomZ;
                            dv = py / denomZ;
                            faceIndex = 1;
                        }
                    }

                    // Faces without a texture are skipped, leaving the pixel as it was.
                    if (faceHasTexture[faceIndex]) {
                        int u = du;
                        int v = dv;
                        if (bilinearFiltering) {
                            u = du - bilinearOffset;
                            v = dv - bilinearOffset;
                        }
                        // Face coordinates are clamped to -4095..4095, the range the addressing
                        // below maps onto texel indices.
                        clampU: {
                            if (u < - 4095) {
                                u = - 4095;
                                if (controlFlag == 0) {
                                    break clampU;
                                }
                            }
                            if (u > 4095) {
                                u = 4095;
                            }
                        }
                        clampV: {
                            if (v < - 4095) {
                                v = - 4095;
                                if (controlFlag == 0) {
                                    break clampV;
                                }
                            }
                            if (v > 4095) {
                                v = 4095;
                            }
                        }

                        TextureMap map = faceImages[faceIndex];
                        int rByte = 0;
                        int gByte = 0;
                        int bByte = 0;

                        sampling: {
                            if (bilinearFiltering) {
                                // Maps -4095..4095 onto 0..4095; the high bits become the texel
                                // index and the low bits the fraction.
                                u = u + 4095 >> 1;
                                v = v + 4095 >> 1;
                                int iu = u >> bilinearShift;
                                int iv = v >> bilinearShift;
                                // The right and lower neighbours are clamped at maxLevel, so the
                                // edge texel is reused instead of indexing past the last row or
                                // column.
                                int nextX = iu < maxIndex? iu + 1 : iu;
                                int nextY = iv < maxIndex? iv + 1 : iv;

                                // The low bits are rescaled to a 0..15 weight that selects a row
                                // of INTERPOLATION_TABLE, shifting right for a downscaled map and
                                // left otherwise: with baseLevel 8 the remainder is 0..255, and a
                                // right shift of 4 gives 0..15.
                                if (fractionShiftRight) {
                                    fractionU = u - (iu << bilinearShift) >> fractionShift;
                                    fractionV = v - (iv << bilinearShift) >> fractionShift;
                                    if (controlFlag != 0) {
                                        fractionU = u - (iu << bilinearShift) << fractionShift;
                                        fractionV = v - (iv << bilinearShift) << fractionShift;
                                    }
                                } else {
                                    fractionU = u - (iu << bilinearShift) << fractionShift;
                                    fractionV = v - (iv << bilinearShift) << fractionShift;
                                }

                                int[] kuArr = INTERPOLATION_TABLE[fractionU];
                                int[] kvArr = INTERPOLATION_TABLE[fractionV];
                                // Interpolates the top pair along u, then the bottom pair along u,
                                // then those two results along v; each step adds a table delta to
                                // a base byte, so the result stays within 0..255.
                                minV = map.redChannel[iv][iu] & 0xFF;
                                maxV = map.redChannel[nextY][iu] & 0xFF;
                                maxU = minV + kuArr[(map.redChannel[iv][nextX] & 0xFF) - minV + 255];
                                rByte = maxU + kvArr[(maxV + kuArr[(map.redChannel[nextY][nextX] & 0xFF) - maxV + 255]) - maxU + 255];

                                // Formats above 2 carry separate green and blue channels;
                                // otherwise the red value is copied to all three, giving grey.
                                if(map.format > 2) {
                                    minV = map.greenChannel[iv][iu] & 0xFF;
                                    maxV = map.greenChannel[nextY][iu] & 0xFF;
                                    maxU = minV + kuArr[(map.greenChannel[iv][nextX] & 0xFF) - minV + 255];
                                    gByte = maxU + kvArr[(maxV + kuArr[(map.greenChannel[nextY][nextX] & 0xFF) - maxV + 255]) - maxU + 255];
                                    minV = map.blueChannel[iv][iu] & 0xFF;
                                    maxV = map.blueChannel[nextY][iu] & 0xFF;
                                    maxU = minV + kuArr[(map.blueChannel[iv][nextX] & 0xFF) - minV + 255];
                                    bByte = maxU + kvArr[(maxV + kuArr[(map.blueChannel[nextY][nextX] & 0xFF) - maxV + 255]) - maxU + 255];
                                    if (controlFlag == 0) {
                                        break sampling;
                                    }
                                }
                                bByte = rByte;
                                gByte = rByte;
                                if (controlFlag == 0) {
                                    break sampling;
                                }
                            }
                            // Nearest sampling uses the high bits of the 0..8190 coordinate as the
                            // texel index.
                            int iu = u + 4095 >> nearestShift;
                            int iv = v + 4095 >> nearestShift;
                            rByte = map.redChannel[iv][iu] & 0xFF;
                            if (map.format > 2) {
                                gByte = map.greenChannel[iv][iu] & 0xFF;
                                bByte = map.blueChannel[iv][iu] & 0xFF;
                                if (controlFlag != 0) {
                                    bByte = rByte;
                                    gByte = rByte;
                                }
                            } else {
                                bByte = rByte;
                                gByte = rByte;
                            }
                        }
                        // Adding -16777216 sets the top byte to all ones, so the stored pixel is
                        // opaque, with the sampled red, green and blue below it.
                        pixels[pixelIndex] = - 16777216 + (rByte << 16) + (gByte << 8) + bByte;
                    }
                }
                ++pixelIndex;
            }
        }
    }

    public boolean applyBeforeAlphaPrimitives() {
        return true;
    }

    public Panorama() {
    }

    public void update(ShoutRenderer ctx) {
        if (!enabled.getValue()) {
            return;
        }
        // isTextured chooses the path: true hands drawing to CubeMapApplier, and false uses the
        // software loop in filter.
        renderContext = ctx.getDevice();
        identityRotation = renderContext.isTextured();
        if (imageWidth != renderContext.getWidth() || imageHeight != renderContext.getHeight()) {
            sizeChanged = true;
            imageWidth = renderContext.getWidth();
            imageHeight = renderContext.getHeight();
        }
        if (environmentCubeMap != null && environmentCubeMap.getValue() != null && (environmentCubeMap.getValue() instanceof EnvironmentCubeMap)) {
            cubeMap = (EnvironmentCubeMap)environmentCubeMap.getValue();
            cubeMap.update(ctx);
            // Without an image, the frame is skipped before the rotation or the tables are updated
            // and before super.update runs.
            if (!cubeMap.hasImage) {
                return;
            }
            if (identityRotation) {
                System.arraycopy(ctx.getCameraMatrix(), 0, rotationMatrix, 0, 9);
            } else {
                MatUtil.extractRotation(ctx.getCameraMatrix(), rotationMatrix);
                for (int i = 0; i < 9; i++) {
                    // Converts to fixed point: an entry of 1.0 gives (int)(16384 - 1 + 0.4999) =
                    // 16383, and -1.0 gives -16384.
                    fixedRotationMatrix[i] = (int)(rotationMatrix[i] * FIXED_ONE - 1.0f + 0.49990001f);
                }
                float fov = ctx.getViewpoint().fieldOfView.getValue();
                int projectionType = ctx.getViewpoint().getFieldOfViewMode();
                // Tables are rebuilt only when the field of view, the projection mode or the size
                // has changed since the last build.
                if (fov == lastFieldOfView && !sizeChanged && projectionType == lastProjectionType) {
                } else {
                    lastFieldOfView = fov;
                    lastProjectionType = projectionType;

                    float halfWidth = imageWidth / 2.0f;
                    float halfHeight = imageHeight / 2.0f;
                    float r = 0.0f;
                    // The mode chooses the extent that the field of view spans: 1 half the width,
                    // 2 half the height, 3 half the diagonal, and any other value the smaller
                    // half.
                    if (lastProjectionType == 1) {
                        r = halfWidth;
                    } else if (lastProjectionType == 2) {
                        r = halfHeight;
                    } else if (lastProjectionType == 3) {
                        r = (float)Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
                    } else {
                        r = Math.min(halfWidth, halfHeight);
                    }
                    // For a 640-pixel width in mode 1 and a field of view of pi/2, r = 320 and
                    // tan(pi/4) = 1, so the focal length is 320.
                    float focalLength = r / (float)Math.tan(lastFieldOfView / 2.0f);

                    // Arrays are allocated on the first build and reallocated after a resize.
                    if (xDirections == null || sizeChanged) {
                        xDirections = new int[imageWidth * imageHeight];
                        yDirections = new int[imageWidth * imageHeight];
                        zDirections = new int[imageWidth * imageHeight];
                    }

                    // precompute a normalized view direction per pixel
                    int pixelIndex = 0;
                    // Positions are measured from the image centre: for width 640, column 0 gets x
                    // = -320.4999 and column 639 gets 318.5001.
                    float offsetX = halfWidth + 0.49990001f;
                    float offsetY = halfHeight + 0.49990001f;

                    for (int ry = 0; ry < imageHeight; ry++) {
                        for (int rx = 0; rx < imageWidth; rx++) {
                            direction[0] = rx - offsetX;
                            direction[1] = ry - offsetY;
                            direction[2] = focalLength;
                            float lengthSq = direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2];
                            float invLen = 1.0f;
                            if (lengthSq != 1.0f && lengthSq > 0.0f) {
                                invLen = 1.0f / (float)Math.sqrt(lengthSq);
                                direction[0] *= invLen;
                                direction[1] *= invLen;
                                direction[2] *= invLen;
                            }
                            // Each component is scaled with the same conversion as the rotation
                            // matrix, and x is stored negated.
                            xDirections[pixelIndex] = -( (int)(direction[0] * FIXED_ONE - 1.0f + 0.49990001f) );
                            yDirections[pixelIndex] = (int)(direction[1] * FIXED_ONE - 1.0f + 0.49990001f);
                            zDirections[pixelIndex] = (int)(direction[2] * FIXED_ONE - 1.0f + 0.49990001f);
                            pixelIndex++;
                        }
                    }
                    sizeChanged = false;
                }
            }
            // The filtering choice is taken up only once a cube map with an image is present.
            bilinearFiltering = bilinearFilteringEnabled.getValue();
            super.update(ctx);
        }
    }

    void renderPanorama(boolean bilinear) {
        // Passes the float rotation copied in update, not its fixed-point form.
        CubeMapApplier.applyCubeMap(renderContext, cubeMap, rotationMatrix, bilinear);
    }

}
