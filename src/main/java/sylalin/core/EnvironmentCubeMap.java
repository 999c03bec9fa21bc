/*
 * Builds six cube faces for environment mapping and hands them to a MultiAppearance in applyTo.
 * The faces come either from slicing one strip texture into squares or, as a fallback, from six
 * separate face textures. onFieldChange adds one to updateCounter on each change and keeps this
 * object observing the pixelsChangedField of each current texture. update rebuilds only while the
 * counter is at least 1 and lowers it by one per pass. applyTo calls update before reading
 * hasImage, faceImages, faceHasTexture and the level values set by computeLevel.
 */
package sylalin.core;

/**
 * EnvironmentCubeMap
 *
 * @exclude
 */
public
class EnvironmentCubeMap
		extends EnvironmentMap
		implements FieldObserver {

	public final NodeField allTextures =
			new NodeField(this, "allTextures", 37, null);
	public final NodeField leftTexture =
			new NodeField(this, "leftTexture", 37, null);
	public final NodeField backTexture =
			new NodeField(this, "backTexture", 37, null);
	public final NodeField rightTexture =
			new NodeField(this, "rightTexture", 37, null);
	public final NodeField frontTexture =
			new NodeField(this, "frontTexture", 37, null);
	public final NodeField upTexture =
			new NodeField(this, "upTexture", 37, null);
	public final NodeField downTexture =
			new NodeField(this, "downTexture", 37, null);

	/**
	 * Per-face flags in faceFields order (left, back, right, front, up, down), passed to the
	 * appearance as mapEnabled.
	 */
	boolean[] faceHasTexture = new boolean[6];

	private final NodeField[] faceFields = {
			leftTexture, backTexture, rightTexture,
			frontTexture, upTexture, downTexture};

	/**
	 * Kept so their pixelsChangedField observers can be removed on replacement and in finalize.
	 */
	private final PixelBasedTexture[] faceTextures = new PixelBasedTexture[6];

	private PixelBasedTexture allTexture = null;

	TextureMap[] faceImages = new TextureMap[6];

	/**
	 * Starts at 1 so the first update builds. Each change adds one, and each update pass takes one
	 * away.
	 */
	protected int updateCounter = 1;

	public
	EnvironmentCubeMap() {

		allTextures.addFieldObserver(this, null);

		for (int i = 0; i < 6; i++) {
			faceFields[i].addFieldObserver(this, null);
		}
	}

	public
	void onFieldChange(Field field, Object context) {
		updateCounter++;

		if (field == allTextures) {
			// The old strip texture's observer is removed first, so a replaced texture no longer
			// raises the counter.
			if (allTexture != null) {
				allTexture.pixelsChangedField.removeFieldObserver(this);
			}

			if (allTextures.value != null
					&& (allTextures.value instanceof PixelBasedTexture)) {

				allTexture = (PixelBasedTexture) allTextures.value;
				allTexture.pixelsChangedField.addFieldObserver(this, null);
			} else {
				allTexture = null;
			}
		}

		for (int i = 0; i < 6; i++) {

			if (field == faceFields[i]) {

				if (faceTextures[i] != null) {
					faceTextures[i].pixelsChangedField.removeFieldObserver(this);
				}

				if (faceFields[i].value != null
						&& (faceFields[i].value instanceof PixelBasedTexture)) {

					faceTextures[i] = (PixelBasedTexture) faceFields[i].value;
					faceTextures[i].pixelsChangedField.addFieldObserver(this, null);
				} else {
					faceTextures[i] = null;
				}

			}

		}

	}

	protected
	static final void copyFaceRegion(TextureMap source, TextureMap dest, int y, int size) {

		// The destination is reallocated, without alpha, only when its dimensions differ from
		// size. For each first index below size, size bytes are copied starting at second index y.
		// With 64-pixel faces, face 2 takes offsets 128 to 191.
		if (dest.width != size || dest.height != size) {
			dest.redChannel = new byte[size][size];
			dest.greenChannel = new byte[size][size];
			dest.blueChannel = new byte[size][size];
			dest.alphaChannel = null;
			dest.format = 3;
			dest.width = size;
			dest.height = size;
		}

		for (int i = 0; i < size; i++) {
			System.arraycopy(source.redChannel[i], y,
							 dest.redChannel[i], 0, size);
			System.arraycopy(source.greenChannel[i], y,
							 dest.greenChannel[i], 0, size);
			System.arraycopy(source.blueChannel[i], y,
							 dest.blueChannel[i], 0, size);
		}
	}

	public
	void update(ShoutRenderer context) {

		if (this.updateCounter < 1) {
			return;
		}

		// hasImage is cleared first, so an unusable strip falls through to the per-face path.
		this.hasImage = false;
		int oldSize = size;

		int i, j;

		if (allTextures != null && allTextures.value != null
				&& allTextures.value instanceof PixelBasedTexture) {

			PixelBasedTexture texture = (PixelBasedTexture) allTextures.value;

			texture.update(context);

			hasImage = hasUsableImage(texture);

			if (hasImage) {
				TextureMap srcTexMap = texture.pixelSource.textureMap;

				// Faces are squares with a side equal to the strip height, and there are width /
				// height of them, capped at 6. A 384 by 64 strip gives 6 faces. A 192 by 64 strip
				// gives 3, leaving faces 3 to 5 untextured.
				size = srcTexMap.height;

				if ((i = srcTexMap.width / size) == 0) {
					hasImage = false;
				} else {
					if (i > 6) {
						i = 6;
					}

					for (j = 0; j < 6; j++) {
						if (j >= i) {
							faceHasTexture[j] = false;
							continue;
						} else {
							faceHasTexture[j] = true;
						}

						// After the single-face fallback a slot holds that texture's own image,
						// which the strip must not overwrite.
						if (faceImages[j] == null || faceTextures[j] != null
								&& faceImages[j] == faceTextures[j].pixelSource.textureMap) {
							faceImages[j] = new TextureMap();
						}

						copyFaceRegion(srcTexMap, faceImages[j], size * j, size);
					}
				}
			}
		}

		if (!hasImage) {
			// In the fallback, size becomes the largest width or height among the usable faces.
			size = 0;
			for (i = 0; i < 6; i++) {
				if (faceFields[i] == null
						|| faceFields[i].value == null
						|| (!(faceFields[i].value instanceof PixelBasedTexture))) {

					faceHasTexture[i] = false;
				} else {
					PixelBasedTexture texture =
							(PixelBasedTexture) faceFields[i].value;

					texture.update(context);

					if (faceHasTexture[i] =
								hasUsableImage(texture)) {
						// These are the face textures' own maps, not copies, so the resampling
						// below works on them.
						faceImages[i] =
								((PixelBasedTexture) faceFields[i].value).pixelSource.textureMap;

						size = faceImages[i].width > size
								? faceImages[i].width : size;
						size = faceImages[i].height > size
								? faceImages[i].height : size;
					}
				}

				if (faceHasTexture[i]) {
					hasImage = true;
				}
			}

			// pot stays true only when every textured face is exactly size by size. A mismatch, or
			// a size that nextPowerOfTwo changes, resamples every textured face to the new size.
			boolean pot = true;

			for (i = 0; i < 6; i++) {
				if (faceHasTexture[i]) {
					if (size != faceImages[i].width
							|| size != faceImages[i].height) {
						pot = false;
					}
				}
			}

			j = TextureMap.nextPowerOfTwo(size);

			if (size != j || !pot) {
				size = j;

				for (i = 0; i < 6; i++) {
					if (faceHasTexture[i]) {
						TextureMap.resampleSquare(faceImages[i], size);
					}
				}
			}
		}

		// Level data is recomputed only when the face size changes, and computeLevel can clear
		// hasImage.
		if (hasImage && oldSize != size) {
			maxLevel = size - 1;
			computeLevel(size);
		}

		updateCounter--;
	}

	protected
	void finalize()
	throws Throwable {

		if (allTexture != null) {
			allTexture.pixelsChangedField.removeFieldObserver(this);
		}

		allTextures.removeFieldObserver(this);

		for (int i = 0; i < 6; i++) {

			if (faceTextures[i] != null) {
				faceTextures[i].pixelsChangedField.removeFieldObserver(this);
			}

			faceFields[i].removeFieldObserver(this);
		}

		super.finalize();
	}

	boolean applyTo(ShoutRenderer context, MultiAppearance appearance) {
		if (enabled.value) {
			appearance.envBilinear =
					bilinearFilteringEnabled.value || context.isDeviceReady();

			update(context);

			if (hasImage) {
				// The appearance gets this object's own arrays, so later updates change what it
				// holds.
				appearance.maps = faceImages;
				appearance.cubeMapEnabled = true;
				appearance.mapEnabled = faceHasTexture;

				if (context.getDevice().isReady()) {
					context.getDevice().applyAppearance(appearance);
				}

				appearance.needsNormals = true;
				appearance.envMaxLevel = size - 1;
				appearance.envStyle = getStyleCode();
				appearance.materialBound = appearance.envStyle == STYLE_LIGHT_MAP;

				// The clear colour is unpacked as 0xRRGGBB, so 0x336699 gives 51, 102, 153.
				appearance.clearRed = (context.clearColor >> 16) & 0xff;
				appearance.clearGreen = (context.clearColor >> 8) & 0xff;
				appearance.clearBlue = (context.clearColor) & 0xff;

				appearance.envDownscaled = this.downscaled;
				appearance.envLevelIndex = levelIndex;
				appearance.envBaseLevel = baseLevel;
				appearance.envShift = shiftAmount;
				appearance.envScaleRatio = scaleRatio;

				float[] appTintColor = tintColor.value;
				// Tint components are scaled to 0 to 255 and truncated, so 0.5 gives 127.
				appearance.envTintRed = (int) (appTintColor[0] * 255.0f);
				appearance.envTintGreen = (int) (appTintColor[1] * 255.0f);
				appearance.envTintBlue = (int) (appTintColor[2] * 255.0f);

				if (appearance.materialBound) {
					appearance.hasSpecularMap = false;
				}

				return true;
			}
		}

		return false;
	}


}
