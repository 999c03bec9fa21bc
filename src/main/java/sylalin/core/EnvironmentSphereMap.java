/*
 * Supplies a single sphere environment image from one texture node. onFieldChange moves this
 * object's observers from the old texture's observedFields to the new one's and marks the map
 * dirty on any change. update takes the texture's pixel map, raises its width to a power of two by
 * resampling, and recomputes level data when the size changes. applyTo runs update and then copies
 * the image and level values into the appearance.
 */
package sylalin.core;

import java.util.Enumeration;

/**
 * EnvironmentSphereMap
 *
 * @exclude
 */
public
class EnvironmentSphereMap
		extends EnvironmentMap
		implements FieldObserver {

	public final NodeField texture =
		new NodeField(this, "texture", 37, null);

	TextureMap sphereImage;
	/**
	 * Set by any observed change; update does nothing while it is false.
	 */
	protected boolean dirty;

	protected Texture currentTexture = null;

	public
	EnvironmentSphereMap() {
		texture.addFieldObserver(this, null);
	}

	public
	void onFieldChange(Field field, Object context) {
		if (field == texture) {

			// Removing the old texture's observers first stops a replaced texture from marking
			// this map dirty.
			if (currentTexture != null) {
				for (Enumeration e = currentTexture.observedFields.elements();
					 e.hasMoreElements(); ) {
					((Field) e.nextElement()).removeFieldObserver(this);
				}
			}

			if (texture.value != null
					&& (texture.value instanceof Texture)) {

				currentTexture = (Texture) texture.value;

				for (Enumeration e = currentTexture.observedFields.elements();
					 e.hasMoreElements(); ) {
					((Field) e.nextElement()).addFieldObserver(this, null);
				}
			} else {
				currentTexture = null;
			}
		}

		dirty = true;
	}

	public
	void update(ShoutRenderer context) {

		if (!dirty) {
			return;
		}

		int oldSize = size;

		if (texture != null && texture.getValue() != null
				&& (texture.getValue() instanceof PixelBasedTexture)) {

			PixelBasedTexture pickTex = (PixelBasedTexture) texture.getValue();

			pickTex.update(context);

			// Without a usable image the map is left out, as the cube map leaves out its own.
			hasImage = hasUsableImage(pickTex);
			if (!hasImage) {
				return;
			}

			sphereImage = pickTex.pixelSource.textureMap;
			// Only width is checked. A power-of-two width leaves the map untouched even if its
			// height differs. Otherwise the texture's own map is resampled to a square of the next
			// power of two.
			size = sphereImage.width;

			int sizeStart = TextureMap.nextPowerOfTwo(size);

			if (size != sizeStart) {
				size = sizeStart;

				TextureMap.resampleSquare(sphereImage, size);
			}
		} else {
			// no texture, or no pixels: the map is left out
			hasImage = false;
		}

		// Level values are recomputed only when the size changes, and computeLevel may clear
		// hasImage.
		if (hasImage && oldSize != size) {
			maxLevel = size - 1;
			computeLevel(size);
		}
	}

	protected
	void finalize()
	throws Throwable {

		texture.removeFieldObserver(this);

		if (currentTexture != null) {
			for (Enumeration e =
					currentTexture.observedFields.elements();
				 e.hasMoreElements(); ) {
				((Field) e.nextElement()).removeFieldObserver(this);
			}
		}

		super.finalize();
	}

	boolean applyTo(ShoutRenderer context, MultiAppearance appearance) {
		if (this.enabled.getValue()) {

			appearance.envBilinear =
					bilinearFilteringEnabled.getValue() || context.isDeviceReady();

			update(context);

			if (hasImage) {

				// This refers to the texture's own map, not a copy.
				appearance.activeMap = sphereImage;

				appearance.sphereMapEnabled = true;
				appearance.singleEnvMap = true;
				appearance.needsNormals = true;
				appearance.envMaxLevel = size - 1;
				appearance.envStyle = getStyleCode();
				appearance.materialBound = appearance.envStyle == STYLE_LIGHT_MAP;

				appearance.envDownscaled = downscaled;
				appearance.envLevelIndex = levelIndex;
				appearance.envBaseLevel = baseLevel;
				appearance.envShift = shiftAmount;
				appearance.envScaleRatio = scaleRatio;

				appearance.envTintRed = (int) (tintColor.getValue()[0] * 255.0f);
				appearance.envTintGreen = (int) (tintColor.getValue()[1] * 255.0f);
				appearance.envTintBlue = (int) (tintColor.getValue()[2] * 255.0f);

				if (appearance.materialBound) {
					appearance.hasSpecularMap = false;
				}

				return true;
			}
		}

		return false;
	}
}
