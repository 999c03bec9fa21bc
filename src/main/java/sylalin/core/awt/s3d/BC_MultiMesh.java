/*
 * Shades one pixel at a time for a scanline triangle rasteriser by combining up to five texture
 * layers with per-light lighting. Edge, span and step calls are forwarded to a normal interpolator
 * and a texture-coordinate interpolator, which initGradient switches on or off for each triangle.
 * For each pixel, computeNormal advances the texture coordinate and perturbs the normal from a
 * bump map. getAlphaMask then samples the opacity, diffuse and specular maps, adds ramp-table
 * lighting, blends with the framebuffer pixel and adds an environment reflection, returning an
 * opaque packed RGB value. setAppearance builds view-vector tables held in static arrays that
 * every instance shares.
 */
package sylalin.core.awt.s3d;

import sylalin.core.MultiAppearance;
import sylalin.core.TextureMap;
import sylalin.core.TriangleArray;
import sylalin.core.awt.S3DRenderDevice;

/**
 * Per-pixel intermediate values live in fields rather than locals, so computeNormal and
 * getAlphaMask can pass coordinates, samples and colours to each other across calls.
 */
public final class BC_MultiMesh extends BlendingCascade
{
	/**
	 * Set from bit 0x2 of the palette status passed to computeNormal.
	 */
	private boolean smoothFlag = false;
	/**
	 * Fixed-point scale for unit vectors: 0x4000 is 16384, and with the -1 and +0.4999 rounding
	 * used below a component of 1.0 becomes 16383.
	 */
	private static final float FIXED_ONE = 0x4000;
	/**
	 * red, green and blue carry the pixel colour through each getAlphaMask call, and lightCount
	 * bounds its lighting loops.
	 */
	private int scratchX, scratchY, red, texIndexU, texIndexV,
		green, blue, lightCount, accumR, accumG, accumB;
	private int layerR, layerG, layerB; // Base texture sample
	private int layerU, layerV; // Base texture indices
	private int texU, texV; // Alpha map indices
	private int specU, specV; // Specular map indices
	private int envU, envV; // Bump map indices
	/**
	 * Held at the same 0x4000 scale as the normal and view vectors they are built from.
	 */
	private int lightX, lightY, lightZ; // Reflection vector

	/**
	 * Limits index to the inclusive range 0..maxSize, so maxSize is the largest valid index; with
	 * maxSize 63, -3 gives 0 and 70 gives 63.
	 */
	final int clampIndex(final int index, final int maxSize)
	{
		int safeIndex = index;
		if (safeIndex < 0)
		{
			safeIndex = 0;
		}
		if (safeIndex > maxSize)
		{
			safeIndex = maxSize;
		}
		return safeIndex;
	}
	/**
	 * Only interpolators enabled by the last initGradient call are stepped, so the flags must be
	 * set before any stepping.
	 */
	final void step()
	{
		if (hasNormalMap) // Optimisation
		{
			normalMap.step();
		}
		if (hasTexCoords)
		{
			texCoord.step();
		}
	}

	/**
	 * Both interpolators are created here, so every forwarding method can dereference them without
	 * a null check.
	 */
	BC_MultiMesh()
	{
		normalMap = new BC_NormalMap();
		texCoord = new BC_TexCoord();
	}
	/**
	 * Caches the appearance and, once a device is present, rebuilds the per-pixel view-vector
	 * tables when the output size, field of view or mode has changed since the last build.
	 */
	final void setAppearance(MultiAppearance a)
	{
		appearance = a;
		useBaseColor = appearance.hasMaterial;
		// With no material lightCount is zero, so both lighting loops in getAlphaMask run no
		// iterations.
		lightCount = (useBaseColor) ? appearance.lightCountCache : 0;

		float angle;

		// Returning here leaves sourcePixels and the view tables as they were.
		if (device == null)
		{
			return; // No video device has been set
		}
		sourcePixels = device.pixels;

		if (appearance.needsNormals) // Normal map lighting
		{
			// A size change sets tablesDirty, which forces both reallocation of the tables and a
			// rebuild below.
			if ((width != device.getWidth()) || (height != device.getHeight()))
			{
				// Output videoBuffer resolution changed
				width = device.getWidth();
				height = device.getHeight();
				pixelCount = width * height;
				tablesDirty = true;
			}
			// The value is passed to Math.tan below, so it is in radians.
			fovAngle = device.getLod();
			currentMode = device.getLodLevel();

			// lastFovAngle and lastMode are updated before the rebuild, so the same settings do
			// not trigger it again on the next call.
			if ((fovAngle != lastFovAngle) || tablesDirty ||
				(currentMode != lastMode))
			{
				// Output videoBuffer resolution, field of view or mode changed
				lastFovAngle = fovAngle;
				lastMode = currentMode;

				float screenX = width / 2.0f; // X-centre
				float screenY = height / 2.0f; // Y-centre
				float screenRes; // Either width or height, as appropriate
				// The mode picks which half-extent is matched to the field of view; at 640x480 the
				// half-extents are 320 and 240, so mode 1 gives 320, mode 2 gives 240, mode 3
				// gives the diagonal sqrt(320² + 240²) = 400, and any other mode gives 240.
				if (lastMode == 1) // Horizontal
				{
					screenRes = screenX;
				}
				else if (lastMode == 2) // Vertical
				{
					screenRes = screenY;
				}
				else if (lastMode == 3) // Diagonal
				{
					angle = (float)(Math.sqrt((screenX * screenX) +
						(screenY * screenY)));
					screenRes = angle;
				}
				else // Smallest (Default)
				{
					screenRes = Math.min(screenX, screenY);
				}

				// Centres screen coordinates on 0,0 as per normal map space
				// Z coordinate is set per pixel depending on field of view
				float z = screenRes / (float)Math.tan(lastFovAngle / 2.0f);
				// Before this line, z is the eye distance at which screenRes spans half the field
				// of view; with a field of view of π/2, tan(π/4) is 1, so z equals screenRes and
				// an edge pixel sits at 45 degrees.
				float[] vector = new float[3];
				float asquared, rlength; // Size of resulting vector and its
				// reciprocal
				int count = 0;

				// Create arrays that hold vector coordinates (packed into
				// x, y, and z arrays)
				if ((cachedNormalX == null) || tablesDirty)
				{
					// The arrays are static, so this reallocation replaces the tables that every
					// instance reads; a null array on first use is covered by the same branch.
					cachedNormalX = new int[pixelCount];
					cachedNormalY = new int[pixelCount];
					cachedNormalZ = new int[pixelCount];
					tablesDirty = false;
				}
				// count runs in row-major order, so a pixel's entry is at y * width + x.
				for (int y = 0; y < height; ++y)
				{
					for (int x = 0; x < width; ++x) // For each pixel
					{
						// With width 640 the centre is 320, so pixel 320 gives -0.4999 and pixel
						// 319 gives -1.4999.
						vector[0] = ((float)x) - (screenX + 0.4999f);
						vector[1] = ((float)y) - (screenY + 0.4999f);
						vector[2] = z;

						asquared =
							(vector[0] * vector[0]) + (vector[1] * vector[1]) +
							(vector[2] * vector[2]);
						// Rescale vector to length 1
						if ((asquared != 1) && (asquared > 0))
						{
							// Normalising is skipped for a zero length, which avoids dividing by
							// zero, and for a length that is already 1.
							rlength = 1.0f / ((float)(Math.sqrt(asquared)));
							vector[0] *= rlength;
							vector[1] *= rlength;
							vector[2] *= rlength;
						}

						// Save vector values as integers, scaled up for maximum
						// precision
						cachedNormalX[count] =
							-(int)(((vector[0] * FIXED_ONE) - 1.0f) + 0.4999f);
						// X is negated while Y and Z keep their sign; each value is scaled by
						// 0x4000, has 1 subtracted and is truncated after adding 0.4999, so 0.5
						// becomes 8191 and -0.5 becomes -8192.
						cachedNormalY[count] =
							(int)(((vector[1] * FIXED_ONE) - 1.0f) + 0.4999f);
						cachedNormalZ[count] =
							(int)(((vector[2] * FIXED_ONE) - 1.0f) + 0.4999f);

						++count;
					}
				}
			}
		}
	}
	/**
	 * Forwards to each enabled interpolator, in the same order as step.
	 */
	final void setLeftEdge(S3DTriangleEdge e, int y, int scanlineY)
	{
		if (hasNormalMap) // Optimisation
		{
			normalMap.setLeftEdge(e, y, scanlineY);
		}
		if (hasTexCoords)
		{
			texCoord.setLeftEdge(e, y, scanlineY);
		}
	}
	final void setRightEdge(S3DTriangleEdge e, int x, int scanlineX)
	{
		if (hasNormalMap) // Optimisation
		{
			normalMap.setRightEdge(e, x, scanlineX);
		}
		if (hasTexCoords)
		{
			texCoord.setRightEdge(e, x, scanlineX);
		}
	}
	/**
	 * Out-of-range indices wrap around maxSize; with maxSize 64, -1 gives 63 and 70 gives 6, while
	 * an index equal to maxSize is returned unchanged; a maxSize of zero throws
	 * ArithmeticException for any negative or positive index.
	 */
	final int wrapIndex(final int index, final int maxSize)
	{
		int safeIndex = index;
		if (safeIndex < 0)
		{
			safeIndex = (maxSize + (safeIndex % maxSize));
		}
		else if (safeIndex > maxSize)
		{
			safeIndex %= maxSize;
		}
		return safeIndex;
	}
	/**
	 * Bytes are read as 0..255, and fx and fy are 4-bit fractions, 0..15, that select BLEND_TABLE
	 * rows; the method blends along x on both rows and then along y. With v00 0, v01 255 and fx 8,
	 * BLEND_TABLE[8][510] is round(255 * 8 / 15) = 136, so v0 is 136.
	 */
	private static final int bilinearSample(byte[][] data, int x0, int y0,
		int x1, int y1, int fx, int fy)
	{
		int v00, v01, v10, v11;
		v00 = data[y0][x0] & 0xff;
		v01 = data[y0][x1] & 0xff;
		v10 = data[y1][x0] & 0xff;
		v11 = data[y1][x1] & 0xff;

		// Four equal texels blend to that same value, so the table lookups are skipped.
		if ((v00 == v01) && (v01 == v10) && (v10 == v11))
		{
			return v00; // Optimisation
		}

		int v0, v1;
		// Adding 255 maps a byte difference of -255..255 onto table columns 0..510.
		v0 = v00 + BLEND_TABLE[fx][v01 - v00 + 255];
		v1 = v10 + BLEND_TABLE[fx][v11 - v10 + 255];
		return v0 + BLEND_TABLE[fy][v1 - v0 + 255];
	}
	// Returns a 32-bit ARGB pixel value representing the shaded colour
	// of the normal-mapped surface
	final int getAlphaMask()
	{
		// Fetch base colour from mesh appearance object or per-vertex
		// colours as appropriate
		if (appearance.materialBound)
		{ // Per-vertex colours available
			// When per-vertex colours exist alongside a diffuse map but no material, red, green
			// and blue are not assigned here.
			if ((appearance.hasDiffuseMap) || (appearance.hasMaterial))
			{
				if (appearance.hasMaterial)
				{ // Blend per-vertex & appearance
					red = appearance.diffuseBytes[0];
					green = appearance.diffuseBytes[1];
					blue = appearance.diffuseBytes[2];
				}
			}
			else
			{ // Only per vertex colour available
				// Full white base when per-vertex colours are the only colour source.
				red = 255;
				green = 255;
				blue = 255;
			}
		}
		else
		{
			// Black start, so the lighting loop below produces the pure sum of the ramp values.
			red = 0;
			green = 0;
			blue = 0;
		}

		// originX and originY are 16.16 fixed-point texel coordinates, so >> 16 gives the texel
		// and bits 12..15 give the 4-bit filter fraction; for 0x00038000 (3.5) the texel is 3 and
		// the fraction is 0x38 - 0x30 = 8.
		if (appearance.hasOpacityMap)
		{
			// Apply mask to textured polygon using alpha texture
			alphaUFixed = originX + appearance.opacityOffsetUFixed;
			alphaVFixed = originY + appearance.opacityOffsetVFixed;
			if (appearance.opacityBilinear) // Interpolation enabled?
			{
				// HALF_TEXEL_FIXED is subtracted only in bilinear mode, before the integer and
				// fractional parts are split.
				alphaUFixed -= HALF_TEXEL_FIXED;
				alphaVFixed -= HALF_TEXEL_FIXED;

				texU = alphaUFixed >> 16;
				texV = alphaVFixed >> 16;
				int fx = ((alphaUFixed >> 12) - (texU << 4));
				int fy = ((alphaVFixed >> 12) - (texV << 4));
				// Each repeat flag chooses wrapping or clamping per axis; the +1 neighbour is
				// wrapped or clamped on its own, so at the last texel it either returns to the
				// start or clamps onto itself.
				texU =
					(appearance.opacityRepeatS) ?
						wrapIndex(texU, texCoord.maxU) : clampIndex(texU,
						texCoord.maxU);
				texV =
					(appearance.opacityRepeatT) ?
						wrapIndex(texV, texCoord.maxV) : clampIndex(texV,
						texCoord.maxV);
				alphaU1 =
					(appearance.opacityRepeatS) ?
						wrapIndex(texU + 1, texCoord.maxU) : clampIndex(texU + 1,
						texCoord.maxU);
				alphaV1 =
					(appearance.opacityRepeatT) ?
						wrapIndex(texV + 1, texCoord.maxV) : clampIndex(texV + 1,
						texCoord.maxV);
				alphaValue = bilinearSample(
					appearance.opacityTexture.redChannel, texU, texV, alphaU1, alphaV1, fx, fy);
			}
			else // Straight nearest point sample
			{
				texU = alphaUFixed >> 16;
				texV = alphaVFixed >> 16;
				texU =
					(appearance.opacityRepeatS) ?
						wrapIndex(texU, texCoord.maxU) : clampIndex(texU,
						texCoord.maxU);
				texV =
					(appearance.opacityRepeatT) ?
						wrapIndex(texV, texCoord.maxV) : clampIndex(texV,
						texCoord.maxV);
				// Only the red channel of the opacity texture is used as the mask value.
				alphaValue = appearance.opacityTexture.redChannel[texV][texU] & 0xff;
			}
			// Mask = 255 - alpha mask
			alphaInverse = 255 - alphaValue;
		}

		// Weight of the shaded colour against the framebuffer content
		int blendMask = 0xff;
		// The defaults 0xff and 0 mean the shaded colour fully replaces the framebuffer pixel.
		int inverseBlend = 0;

		if ((appearance.transparent) || (appearance.hasOpacityMap))
		{
			if ((appearance.transparent) && (appearance.hasOpacityMap))
			{
				// Both factors are multiplied and then shifted by 8; with transparentAlpha 128 and
				// alphaValue 255 the mask is 127 and the inverse is 128.
				blendMask = ((appearance.transparentAlpha * alphaValue) >> 8);
				inverseBlend = (0xff - blendMask);
			}
			else
			{
				if (appearance.transparent)
				{
					blendMask = (appearance.transparentAlpha);
					inverseBlend = appearance.opaqueAlpha;
				}
				else
					if (appearance.hasOpacityMap)
					{
						blendMask = alphaValue;
						inverseBlend = alphaInverse;
					}
			}
		}

		// The diffuse sample is skipped when the mask is zero, because the framebuffer colour then
		// replaces the shaded one.
		if ((blendMask > 0) && (appearance.hasDiffuseMap))
		{
			TextureMap baseTexture = appearance.texture;
			// Formats up to 2 are read as single channel, and their red value is copied into green
			// and blue.
			int read = ((baseTexture.format <= 2) ? 0 : 1);

			layerUFixed = originX + appearance.diffuseOffsetUFixed;
			layerVFixed = originY + appearance.diffuseOffsetVFixed;

			if (appearance.diffuseBilinear) // Interpolation enabled?
			{
				layerUFixed -= HALF_TEXEL_FIXED;
				layerVFixed -= HALF_TEXEL_FIXED;
				layerU = layerUFixed >> 16;
				layerV = layerVFixed >> 16;
				int fx = ((layerUFixed >> 12) - (layerU << 4));
				int fy = ((layerVFixed >> 12) - (layerV << 4));
				layerU =
					(appearance.diffuseRepeatS) ?
						wrapIndex(layerU, texCoord.maxU) : clampIndex(layerU,
						texCoord.maxU);
				layerV =
					(appearance.diffuseRepeatT) ?
						wrapIndex(layerV, texCoord.maxV) : clampIndex(layerV,
						texCoord.maxV);
				layerU1 =
					(appearance.diffuseRepeatS) ?
						wrapIndex(layerU + 1, texCoord.maxU) : clampIndex(
							layerU + 1, texCoord.maxU);
				layerV1 =
					(appearance.diffuseRepeatT) ?
						wrapIndex(layerV + 1, texCoord.maxV) : clampIndex(
							layerV + 1, texCoord.maxV);
				layerR =
					bilinearSample(baseTexture.redChannel, layerU, layerV, layerU1, layerV1, fx,
						fy);
				if (read != 0)
				{
					layerG =
						bilinearSample(
							baseTexture.greenChannel, layerU, layerV, layerU1, layerV1, fx, fy);
					layerB =
						bilinearSample(
							baseTexture.blueChannel, layerU, layerV, layerU1, layerV1, fx, fy);
				}
				else
				{
					layerG = layerB = layerR;
				}
			}
			else
			{
				layerU = layerUFixed >> 16;
				layerV = layerVFixed >> 16;
				layerU =
					(appearance.diffuseRepeatS) ?
						wrapIndex(layerU, texCoord.maxU) : clampIndex(layerU,
						texCoord.maxU);
				layerV =
					(appearance.diffuseRepeatT) ?
						wrapIndex(layerV, texCoord.maxV) : clampIndex(layerV,
						texCoord.maxV);
				layerR = baseTexture.redChannel[layerV][layerU] & 0xff;
				if (read != 0)
				{
					layerG = baseTexture.greenChannel[layerV][layerU] & 0xff;
					layerB = baseTexture.blueChannel[layerV][layerU] & 0xff;
				}
				else
				{
					layerG = layerB = layerR;
				}
			}
		}

		// specWeight is the specular level times the map sample, and it later scales the
		// accumulated specular highlights.
		if (appearance.hasSpecularMap)
		{
			specUFixed = originX + appearance.specularOffsetUFixed;
			specVFixed = originY + appearance.specularOffsetVFixed;

			if (appearance.specularBilinear) // Interpolation enabled?
			{
				specUFixed -= HALF_TEXEL_FIXED;
				specVFixed -= HALF_TEXEL_FIXED;
				specU = specUFixed >> 16;
				specV = specVFixed >> 16;
				int fx = ((specUFixed >> 12) - (specU << 4));
				int fy = ((specVFixed >> 12) - (specV << 4));
				specU =
					(appearance.specularRepeatS) ?
						wrapIndex(specU, texCoord.maxU) : clampIndex(specU,
						texCoord.maxU);
				specV =
					(appearance.specularRepeatT) ?
						wrapIndex(specV, texCoord.maxV) : clampIndex(specV,
						texCoord.maxV);
				specU1 =
					(appearance.specularRepeatS) ?
						wrapIndex(specU + 1, texCoord.maxU) : clampIndex(
							specU + 1, texCoord.maxU);
				specV1 =
					(appearance.specularRepeatT) ?
						wrapIndex(specV + 1, texCoord.maxV) : clampIndex(
							specV + 1, texCoord.maxV);
				// Reuses the same filtering, repeat and clamp scheme as the opacity and diffuse
				// maps.
				specWeight =
					appearance.specularLevel
						* bilinearSample(
							appearance.specularTexture.redChannel, specU, specV, specU1, specV1, fx, fy);
			}
			else
			{
				specU = specUFixed >> 16;
				specV = specVFixed >> 16;
				specU =
					(appearance.specularRepeatS) ?
						wrapIndex(specU, texCoord.maxU) : clampIndex(specU,
						texCoord.maxU);
				specV =
					(appearance.specularRepeatT) ?
						wrapIndex(specV, texCoord.maxV) : clampIndex(specV,
						texCoord.maxV);
				specWeight = appearance.specularLevel * (appearance.specularTexture.redChannel[specV][specU] & 0xff);
			}
		}

		// Only one colour source applies, checked in this order: glow pass flat colour, point-only
		// white, normal-map lighting, then the diffuse texture alone.
		if (blendMask > 0)
		{ // Shaded colour is visible
			if (appearance.glowPass)
			{
				red = appearance.diffuseBytes[0];
				green = appearance.diffuseBytes[1];
				blue = appearance.diffuseBytes[2];
			}
			else
				if (appearance.pointOnly)
				{
					red = 255;
					green = 255;
					blue = 255;
				}
				else
					if ((!appearance.wireframeOnly) && (lightCount > 0) &&
						(appearance.hasMaterial) && (!appearance.materialBound))
					{
						// Lighting is recomputed only when the interpolated normal has changed;
						// otherwise the sums cached from an earlier pixel are reused.
						if (normalMap.changed)
						{
							normalMap.changed = false;

							int val;
							int rgbCount;
							// Use normal map for lighting
							int count = 0;
							for (rgbCount = 0; rgbCount < lightCount;
								++rgbCount)
							{
								// Each light takes three consecutive entries of lightNormals; the
								// dot product is shifted by 20, clamped to 255 and halved, giving
								// ramp indices 0..127.
								val =
									((normalMap.nx * appearance.lightNormals[count++]) +
										(normalMap.ny *
											appearance.lightNormals[count++]) +
										(normalMap.nz * appearance.lightNormals[count++])) >> 20;
								if (val > 0)
								{ // Forward facing
									if (val > 0xff)
									{
										val = 0xff;
									}
									val >>= 1; // Generate index value
									// for brdf tables
									red += appearance.diffuseRampR[rgbCount][val] & 0xff;
									green += appearance.diffuseRampG[rgbCount][val] & 0xff;
									blue += appearance.diffuseRampB[rgbCount][val] & 0xff;
								}
								else
								{ // Back facing
									red +=
										appearance.diffuseRampR[rgbCount][0] & 0xff;
									green +=
										appearance.diffuseRampG[rgbCount][0] & 0xff;
									blue +=
										appearance.diffuseRampB[rgbCount][0] & 0xff;
								}
							}
							// The cached sums are taken before texture modulation, so a reused sum
							// is still multiplied by the current pixel's texel.
							cachedR = red;
							cachedG = green;
							cachedB = blue;
						}
						else
						{
							red = cachedR;
							green = cachedG;
							blue = cachedB;
						}

						if (appearance.hasDiffuseMap)
						{ // Texture across surface
							// Modulating by the texel: red 200 with layerR 128 gives 100.
							red = (red * layerR) >> 8;
							green = (green * layerG) >> 8;
							blue = (blue * layerB) >> 8;
						}
					}
					else
						if (appearance.hasDiffuseMap)
						{
							// The condition holds only when materialBound and hasMaterial are both
							// true; otherwise the texel colour is used as it is.
							if ((appearance.materialBound) && ((!appearance.materialBound) ||
								(appearance.hasMaterial)))
							{
								if (appearance.materialBound)
								{ // Texture and colour across surface.
									// Colors blended
									red = (red * layerR) >> 8;
									green = (green * layerG) >> 8;
									blue = (blue * layerB) >> 8;
								}
							}
							else
							{ // Texture colour used directly
								red = layerR;
								green = layerG;
								blue = layerB;
							}
						}

			// Emissive colour is added after all other colour sources and before framebuffer
			// blending.
			if (appearance.emissiveEnabled)
			{
				red += appearance.emissiveBytes[0];
				green += appearance.emissiveBytes[1];
				blue += appearance.emissiveBytes[2];
			}

		}
		// The framebuffer pixel is read at device.pixelIndex; with blendMask 127, inverseBlend
		// 128, a background red of 200 and a shaded red of 100, the result is 100 + 49 = 149.
		if (blendMask < 0xff)
		{
			int background = sourcePixels[device.pixelIndex]; // framebuffer content

			if (blendMask > 0)
			{
				// Blend the shaded colour with the framebuffer content
				red =
					((inverseBlend * ((background >> 16) & 0xff)) >> 8) +
						((blendMask * red) >> 8);
				green =
					((inverseBlend * ((background >> 8) & 0xff)) >> 8) +
						((blendMask * green) >> 8);
				blue =
					((inverseBlend * (background & 0xff)) >> 8) +
						((blendMask * blue) >> 8);
			}
			else
			{
				// A zero mask shows the framebuffer pixel unchanged.
				red = (background >> 16) & 0xff;
				green = (background >> 8) & 0xff;
				blue = (background) & 0xff;
			}
		}
		// Specular highlights are added after framebuffer blending, so transparency does not dim
		// them.
		if ((appearance.specularEnabled) && !appearance.materialBound)
		{
			int v;
			int rgbCount;
			if (appearance.hasSpecularMap)
			{
				accumR = 0;
				accumG = 0;
				accumB = 0;
			}
			// Use normal map for lighting
			int count = 0;
			for (rgbCount = 0; rgbCount < lightCount; ++rgbCount)
			{
				// Light directions are packed three per light like lightNormals; the negated dot
				// product is shifted by 20 and clamped to 255, then used as an index with no
				// halving.
				v =
					-((normalMap.nx * appearance.lightDirs[count++]) +
						(normalMap.ny * appearance.lightDirs[count++]) +
						(normalMap.nz * appearance.lightDirs[count++])) >> 20;
				if (v > 0)
				{ // Front facing
					if (v > 0xff) // Clip at maximum
					{
						v = 0xff;
					}

					if (appearance.hasSpecularMap)
					{
						// Specular highlight
						accumR += appearance.specularRampR[rgbCount][v] & 0xff;
						accumG += appearance.specularRampG[rgbCount][v] & 0xff;
						accumB += appearance.specularRampB[rgbCount][v] & 0xff;
					}
					else
					{
						red += appearance.specularRampR[rgbCount][v] & 0xff;
						green += appearance.specularRampG[rgbCount][v] & 0xff;
						blue += appearance.specularRampB[rgbCount][v] & 0xff;
					}
				}
			}
			if (appearance.hasSpecularMap)
			{
				// Scaled accumulated specular values
				red += (accumR * specWeight) >> 0x10;
				green += (accumG * specWeight) >> 0x10;
				blue += (accumB * specWeight) >> 0x10;
			}
		}

		if (appearance.hasEnvironment)
		{ // Environment mapping

			// Without per-vertex colours the view vector is reflected about the normal as R =
			// 2(N·V)N - V; the shift by 14 removes one 0x4000 factor from each product.
			if (appearance.materialBound)
			{
				lightX = -normalMap.nx;
				lightY = -normalMap.ny;
				lightZ = -normalMap.nz;
			}
			else
			{
				// View vector for this pixel
				int viewX = cachedNormalX[device.pixelIndex];
				int viewY = cachedNormalY[device.pixelIndex];
				int viewZ = cachedNormalZ[device.pixelIndex];

				// Dot product:
				int dp =
					((normalMap.nx * viewX) + (normalMap.ny * viewY) + (normalMap.nz * viewZ)) >> 14;
				// dp holds N·V at 0x4000 scale and is doubled for the reflection formula.
				dp <<= 1; // dp = (Vec.Norm)*2

				// Reflected vector x, y, z
				lightX = (((dp * normalMap.nx) >> 14) - viewX);
				lightY = (((dp * normalMap.ny) >> 14) - viewY);
				lightZ = (((dp * normalMap.nz) >> 14) - viewZ);
			}

			if (appearance.cubeMapEnabled)
			{ // Cube mapped
				// Multiply reflected vector by rotation matrix
				dirX =
					(lightX * transformMatrix[0]) + (lightY * transformMatrix[3]) +
						(lightZ * transformMatrix[6]);
				// The vector is multiplied by the columns of transformMatrix, and the Y and Z
				// results are negated.
				dirY =
					-((lightX * transformMatrix[1]) +
						(lightY * transformMatrix[4]) + (lightZ * transformMatrix[7]));
				dirZ =
					-((lightX * transformMatrix[2]) +
						(lightY * transformMatrix[5]) + (lightZ * transformMatrix[8]));

				// setMatrix stores entries at 0x4000 scale, so each dir component carries two such
				// factors; after >> 12 a division by the major axis yields the face coordinate at
				// about 4096 per unit, such as faceU near -2048 when dirZ is half of dirX.
				shiftX = dirX >> 12;
				shiftY = dirY >> 12;
				shiftZ = dirZ >> 12;

				absX = (dirX >= 0) ? dirX : (-dirX);
				absY = (dirY >= 0) ? dirY : (-dirY);
				absZ = (dirZ >= 0) ? dirZ : (-dirZ);

				// The major axis is chosen with ties going to X, then Y, then Z; the faces are +X
				// 2, -X 0, +Y 5, -Y 4, Z at or below zero 3 and positive Z 1.
				if ((absX >= absY) && (absX >= absZ))
				{
					// (abs(X) >= abs(Y)) && (abs(X) >= abs(Z))
					faceU = -dirZ / shiftX;
					if (dirX >= 0)
					{
						faceV = dirY / shiftX;
						faceIndex = 2;
					}
					else
					{
						faceV = -dirY / shiftX; // Flipped
						faceIndex = 0;
					}
				}
				else
					if ((absY >= absX) && (absY >= absZ))
					{
						// (abs(Y) >= abs(X)) && (abs(Y) >= abs(Z))
						faceV = -dirZ / shiftY; // Flipped
						if (dirY >= 0)
						{
							faceU = dirX / shiftY;
							faceIndex = 5;
						}
						else
						{
							faceU = -dirX / shiftY;
							faceIndex = 4;
						}
					}
					else
					// (abs(Z) >= abs(X)) && (abs(Z) >= abs(Y))
					{
						faceU = (dirX) / shiftZ;
						if (dirZ <= 0)
						{
							faceV = (-dirY) / shiftZ; // Flipped
							faceIndex = 3;
						}
						else
						{
							faceV = (dirY) / shiftZ;
							faceIndex = 1;
						}
					}

				// A disabled face takes the clear colour instead of a texel.
				if (appearance.mapEnabled[faceIndex])
				{
					mapTable = appearance.maps[faceIndex];

					if (appearance.envBilinear) // Interpolation enabled?
					{
						faceU -= appearance.envScaleRatio;
						faceV -= appearance.envScaleRatio;
					}
					// Clamped to ±4095 so that adding 4095 below never goes negative.
					if (faceU < -4095)
					{
						faceU = -4095;
					}
					else if (faceU > 4095)
					{
						faceU = 4095;
					}
					if (faceV < -4095)
					{
						faceV = -4095;
					}
					else if (faceV > 4095)
					{
						faceV = 4095;
					}
					if (appearance.envBilinear)
					{
						// (face + 4095) >> 1 maps -4095..4095 onto 0..4095 before the level shift
						// picks the texel; the +1 neighbour is capped at envMaxLevel.
						faceU += 4095;
						faceU >>= 1;
						faceV += 4095;
						faceV >>= 1;

						mapU = faceU >> appearance.envBaseLevel;
						mapV = faceV >> appearance.envBaseLevel;
						mapU1 =
							(mapU < (appearance.envMaxLevel)) ? (mapU + 1)
								: (mapU);
						mapV1 =
							(mapV < (appearance.envMaxLevel)) ? (mapV + 1)
								: (mapV);

						int blendU, blendV;
						// The remainder below the texel boundary is shifted down or up by envShift
						// to form the BLEND_TABLE row index.
						if (appearance.envDownscaled)
						{
							blendU =
								(faceU - (mapU << (appearance.envBaseLevel))) >> appearance.envShift;
							blendV =
								(faceV - (mapV << (appearance.envBaseLevel))) >> appearance.envShift;
						}
						else
						{
							blendU =
								(faceU - (mapU << (appearance.envBaseLevel))) << appearance.envShift;
							blendV =
								(faceV - (mapV << (appearance.envBaseLevel))) << appearance.envShift;
						}

						// Here v10 is the U neighbour and v01 the V neighbour, so bilox blends
						// along U and biloy along V.
						bilox = BLEND_TABLE[blendU];
						biloy = BLEND_TABLE[blendV];

						int v00, v01, v10, v11;
						v00 = mapTable.redChannel[mapV][mapU] & 0xff;
						v01 = mapTable.redChannel[mapV1][mapU] & 0xff;
						v10 = mapTable.redChannel[mapV][mapU1] & 0xff;
						v11 = mapTable.redChannel[mapV1][mapU1] & 0xff;

						v00 += bilox[v10 - v00 + 255];
						v01 += bilox[v11 - v01 + 255];
						v00 += biloy[v01 - v00 + 255];
						reflectR = v00;

						if (mapTable.format > 2)
						{
							v00 = mapTable.greenChannel[mapV][mapU] & 0xff;
							v01 = mapTable.greenChannel[mapV1][mapU] & 0xff;
							v10 = mapTable.greenChannel[mapV][mapU1] & 0xff;
							v11 = mapTable.greenChannel[mapV1][mapU1] & 0xff;

							v00 += bilox[v10 - v00 + 255];
							v01 += bilox[v11 - v01 + 255];
							v00 += biloy[v01 - v00 + 255];
							reflectG = v00;

							v00 = mapTable.blueChannel[mapV][mapU] & 0xff;
							v01 = mapTable.blueChannel[mapV1][mapU] & 0xff;
							v10 = mapTable.blueChannel[mapV][mapU1] & 0xff;
							v11 = mapTable.blueChannel[mapV1][mapU1] & 0xff;

							v00 += bilox[v10 - v00 + 255];
							v01 += bilox[v11 - v01 + 255];
							v00 += biloy[v01 - v00 + 255];
							reflectB = v00;
						}
						else
						{
							reflectG = reflectB = reflectR;
						}
					}
					else
					{ // Sample faces directly at loaded resolution
						// No need for clamping modes - everything already
						// clamped to lie within -1/1
						// Each variable shifted right by the map shift to
						// determine suitable index size.
						mapU = (faceU + 4095) >> appearance.envLevelIndex;
						mapV = (faceV + 4095) >> appearance.envLevelIndex;

						// The clamped face coordinate plus 4095 lies in 0..8190, and the shift by
						// envLevelIndex turns it into a texel index.
						reflectR = mapTable.redChannel[mapV][mapU] & 0xff;
						if (mapTable.format > 2)
						{
							reflectG = mapTable.greenChannel[mapV][mapU] & 0xff;
							reflectB = mapTable.blueChannel[mapV][mapU] & 0xff;
						}
						else
						{
							reflectG = reflectB = reflectR;
						}
					}
				}
				else
				{
					reflectR = appearance.clearRed;
					reflectG = appearance.clearGreen;
					reflectB = appearance.clearBlue;
				}
			}
			else if (appearance.sphereMapEnabled)
			{
				// Sphere mapped
				// Find spheremap texture co-ordinate for this pixel
				if (appearance.materialBound)
				{
					// The ratios are scaled by 1024 and the denominator is offset by 0x4000, the
					// fixed-point one.
					scratchX = lightX << 10; // Vector lightX
					scratchY = lightY << 10; // Vector lightY
					if ((0x4000 + lightZ) == 0)
					{
						++lightZ; // Prevent division by zero
					}
					int a = scratchX / (0x4000 + lightZ);
					int b = scratchY / (0x4000 + lightZ);

					texIndexU =
						(a + (1 << 10)) >> (appearance.envLevelIndex - 2);
					texIndexV =
						(-b + (1 << 10)) >> (appearance.envLevelIndex - 2);
				}
				else
				{
					float m;
					// The vector is converted back to floats; m = 2·sqrt(x² + y² + (z + 1)²), so a
					// vector straight at the viewer (0, 0, 1) gives m = 4 and the centre
					// coordinate 0.5.
					float x = lightX / FIXED_ONE;
					float y = -((float)lightY) / FIXED_ONE;
					float z = lightZ / FIXED_ONE;

					float dist = (z + 1.0f);
					float dp = (x * x) + (y * y) + (dist * dist);
					m = ((float)Math.sqrt(dp)) * 2.0f;

					// Plots a pixel X,Y on map (index based on classic OpenGL
					// sphere mapping algorithm)
					texIndexU =
						(int)(((x / m) + 0.5f) * (appearance.envMaxLevel));
					texIndexV =
						(int)(((y / m) + 0.5f) * (appearance.envMaxLevel));
				}

				// Both indices are clamped to 0..envMaxLevel before the texture is read.
				if (texIndexU < 0)
				{
					texIndexU = 0;
				}
				else
					if (texIndexU > appearance.envMaxLevel)
					{
						texIndexU = appearance.envMaxLevel;
					}
				if (texIndexV < 0)
				{
					texIndexV = 0;
				}
				else
					if (texIndexV > appearance.envMaxLevel)
					{
						texIndexV = appearance.envMaxLevel;
					}

				// Sphere mapping always reads activeMap, not one of the six cube faces.
				mapTable = appearance.activeMap;

				reflectR = mapTable.redChannel[texIndexV][texIndexU] & 0xff;

				if (mapTable.format > 2)
				{
					reflectG = mapTable.greenChannel[texIndexV][texIndexU] & 0xff;
					reflectB = mapTable.blueChannel[texIndexV][texIndexU] & 0xff;
				}
				else
				{ // Each channel equal
					reflectG = reflectB = reflectR;
				}
			}

			// Apply environment mapped pixel to lit surface
			if (appearance.materialBound)
			{
				// Modulate with per-vertex colour
				red = (((reflectR * appearance.envTintRed) * red) >> 0x10);
				// Three 8-bit factors shifted by 16: 255 · 255 · 255 >> 16 gives 253.
				green = (((reflectG * appearance.envTintGreen) * green) >> 0x10);
				blue = (((reflectB * appearance.envTintBlue) * blue) >> 0x10);
			}
			else
			{
				if (appearance.hasSpecularMap)
				{ // Apply scale
					// Uses the nearest specular texel computed earlier in this call, even when the
					// specular map is sampled bilinearly.
					int scale = appearance.specularTexture.redChannel[specV][specU] & 0xff;
					reflectR = ((reflectR * appearance.envTintRed) * scale) >> 0x10;
					reflectG = ((reflectG * appearance.envTintGreen) * scale) >> 0x10;
					reflectB = ((reflectB * appearance.envTintBlue) * scale) >> 0x10;
				}
				else
				{ // No scale
					reflectR = (reflectR * appearance.envTintRed) >> 8;
					reflectG = (reflectG * appearance.envTintGreen) >> 8;
					reflectB = (reflectB * appearance.envTintBlue) >> 8;
				}

				// Blend env colour with surface colour
				if (appearance.envStyle == 0)
				{ // Add
					// envStyle 0 adds the reflection and 1 multiplies by it; any other value
					// leaves the surface colour unchanged.
					red += reflectR;
					green += reflectG;
					blue += reflectB;
				}
				else
					if (appearance.envStyle == 1)
					{ // Modulate
						red = (reflectR * red) >> 8;
						green = (reflectG * green) >> 8;
						blue = (reflectB * blue) >> 8;
					}
			}
		}

		// Alpha is fixed at 0xff and each channel is clamped to 0..255, so red 300 packs as 255
		// and -5 as 0.
		return (0xff000000 +
			((red <= 0) ? 0 : (((red >= 0xff) ? 0xff : red) << 16)) +
			((green <= 0) ? 0 : (((green >= 0xff) ? 0xff : green) << 8)) +
			((blue <= 0) ? 0 : ((blue >= 0xff) ? 0xff : blue)));
	}
	/**
	 * Sets the interpolator flags for the coming triangle; the texture extents are passed as
	 * sizes, one more than the maximum indices.
	 */
	final void initGradient(S3DTriangleGradient g, TriangleArray t, int i, boolean l)
	{
		hasNormalMap = appearance.needsNormals; // Optimisation

		if (hasNormalMap) // Do we need to handle the normal map?
		{
			normalMap.setupGradient(g, t, i, l);
		}
		hasTexCoords = (appearance.textureMappingIndex > -1); // Were texture co-ordinates provided
		// for a texture?
		if (hasTexCoords)
		{
			texCoord.setupGradient(g, t, i, appearance.textureMaxU + 1, appearance.textureMaxV + 1, l);
		}
	}
	/**
	 * Like the other forwarding methods, this relies on the flags from the last initGradient call.
	 */
	final void advanceLeft(boolean t)
	{
		if (hasNormalMap) // Optimisation
		{
			normalMap.advanceLeft(t);
		}
		if (hasTexCoords)
		{
			texCoord.advanceLeft(t);
		}
	}
	final void advanceRight(boolean t)
	{
		if (hasNormalMap) // Optimisation
		{
			normalMap.advanceRight(t);
		}
		if (hasTexCoords)
		{
			texCoord.advanceRight(t);
		}
	}
	final void beginSpan(int level)
	{
		if (hasNormalMap) // Optimisation
		{
			normalMap.beginSpan(level);
		}
		if (hasTexCoords)
		{
			texCoord.beginSpan(level);
		}
	}
	/**
	 * Converts the nine matrix entries to the 0x4000 fixed-point scale with the same rounding as
	 * the view tables; m needs at least nine elements.
	 */
	final void setMatrix(float[] m)
	{
		int i = 0;
		do
		{
			transformMatrix[i] = (int)(((m[i] * FIXED_ONE) - 1.0f) + 0.4999f);
		}
		while (++i < 9);
	}

	final boolean computeNormal(int paletteStatus)
	{
		// Must be called once per pixel before getAlphaMask, which reads originX, originY and the
		// perturbed normal set here.
		smoothFlag = ((paletteStatus & 0x2) > 0);

		if (hasTexCoords)
		{ // For the following routines to work, textures are mandatory
			texCoord.advance(); // Advance current line's position by one
			// pixel/scanline
			originX = texCoord.fixedCoords[0]; // Current texture co-ordinates
			// Without texture coordinates, originX and originY keep their previous values.
			originY = texCoord.fixedCoords[1];
		}

		if (appearance.hasBumpMap)
		{
			// Perturb the normal from the bump map
			lightXFixed = originX + appearance.bumpOffsetUFixed;
			lightYFixed = originY + appearance.bumpOffsetVFixed;

			if (appearance.bumpBilinear) // Interpolation enabled?
			{
				lightXFixed -= HALF_TEXEL_FIXED;
				lightYFixed -= HALF_TEXEL_FIXED;
				envU = lightXFixed >> 16;
				envV = lightYFixed >> 16;
				int fx = ((lightXFixed >> 12) - (envU << 4));
				int fy = ((lightYFixed >> 12) - (envV << 4));
				envU =
					(appearance.bumpRepeatS) ?
						wrapIndex(envU, texCoord.maxU) : clampIndex(envU,
						texCoord.maxU);
				envV =
					(appearance.bumpRepeatT) ?
						wrapIndex(envV, texCoord.maxV) : clampIndex(envV,
						texCoord.maxV);
				envX1 =
					(appearance.bumpRepeatS) ?
						wrapIndex(envU + 1, texCoord.maxU) : clampIndex(
							envU + 1, texCoord.maxU);
				envY1 =
					(appearance.bumpRepeatT) ?
						wrapIndex(envV + 1, texCoord.maxV) : clampIndex(
							envV + 1, texCoord.maxV);
				// Bump green and blue are centred on 0x7f and doubled, with green also negated; a
				// sample of 255 gives an offset of 256 (-256 for green) and 0 gives -254 (254 for
				// green).
				normalMap.setOffset(
							-((bilinearSample(
										appearance.bumpTexture.greenChannel, envU, envV, envX1,
										envY1, fx, fy) - 0x7f) << 1),
							((bilinearSample(
									appearance.bumpTexture.blueChannel, envU, envV, envX1, envY1,
									fx, fy) - 0x7f) << 1));
			}
			else
			{
				envU = lightXFixed >> 16;
				envV = lightYFixed >> 16;
				envU =
					(appearance.bumpRepeatS) ?
						wrapIndex(envU, texCoord.maxU) : clampIndex(envU,
						texCoord.maxU);
				envV =
					(appearance.bumpRepeatT) ?
						wrapIndex(envV, texCoord.maxV) : clampIndex(envV,
						texCoord.maxV);
				normalMap.setOffset(
							-(((appearance.bumpTexture.greenChannel[envV][envU] & 0xff) - 0x7f) << 1),
							(((appearance.bumpTexture.blueChannel[envV][envU] & 0xff) - 0x7f) << 1));
			}
		}
		if (hasNormalMap)
		{
			normalMap.computeNormal(paletteStatus);
		}

		return true;
	}
	final void prepareDevice(S3DRenderDevice d)
	{
		// The normal map receives the device before the base class does.
		normalMap.setDevice(d);
		super.setDevice(d);
	}

	MultiAppearance appearance;
	boolean useBaseColor;
	private int[] sourcePixels;
	private BC_NormalMap normalMap;
	/**
	 * Static, so a rebuild in any instance's setAppearance replaces the tables that all instances
	 * read.
	 */
	private static int[] cachedNormalX = null;
	private static int[] cachedNormalY = null;
	private static int[] cachedNormalZ = null;
	BC_TexCoord texCoord;

	private final int[] transformMatrix = new int[9];
	/**
	 * Starts true, so the first table build always allocates.
	 */
	private boolean tablesDirty = true;
	private float fovAngle, lastFovAngle;
	private int currentMode, lastMode, width, height, pixelCount;
	private boolean hasTexCoords, hasNormalMap;
	private int cachedR, cachedG, cachedB; // Cached diffuse lighting
	private int reflectR, reflectG, reflectB; // Environment map colour
	private int alphaValue, alphaInverse; // Alpha map sample and inverse

	private int dirX, dirY, dirZ; // Matrix-transformed reflection vector
	private int absX, absY, absZ; // Absolute vector components
	private int shiftX, shiftY, shiftZ; // Shifted vector components
	private int faceU, faceV, faceIndex; // Chosen face index for 6 sided
	private int mapU, mapV, mapU1, mapV1; // Horizontal/vertical face index
	private int[] bilox, biloy; // Bilinear filtering
	private TextureMap mapTable; // Current face texture table

	private int alphaUFixed, alphaVFixed, alphaU1, alphaV1; // Alpha map
	private int layerUFixed, layerVFixed, layerU1, layerV1; // Base texture
	private int specUFixed, specVFixed, specU1, specV1; // Specular map
	private int specWeight;
	/**
	 * The current pixel's texture coordinate in 16.16 fixed point, set by computeNormal.
	 */
	private int originX, originY;
	private int lightXFixed, lightYFixed, envX1, envY1; // Bump map
	/**
	 * Subtracted from every map coordinate before bilinear sampling.
	 */
	private static final int HALF_TEXEL_FIXED = Math.round(32761.447f);

	// Interpolation lookup tables
	private static final int BLEND_LEVELS = 16; // Square size
	private static final float BLEND_SCALE = BLEND_LEVELS - 1.0f; // 15.0f

	/**
	 * Row r, 0..15, column c holds round((c - 255) · r / 15), the fraction r/15 of a byte
	 * difference; row 0 is all zeros and row 15 returns the difference itself, such as -255 at
	 * column 0.
	 */
	private static final int[][] BLEND_TABLE;// bilinear lookup table
	static {
		BLEND_TABLE = new int[BLEND_LEVELS][512];
		for (int r=0; r<BLEND_LEVELS; r++)
		{
			for (int c=0; c<512; c++)
			{
				BLEND_TABLE[r][c] = Math.round(((float)(c - 255) * r) /
					BLEND_SCALE);
			}
		}
	}
}
