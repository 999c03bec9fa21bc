/*
 * Root of the map nodes a MultiAppearance applies: each subclass fills the appearance's slots in
 * applyTo and can check its texture with hasUsableImage first.
 */
package sylalin.core;

/**
 * A map that a MultiAppearance applies: a diffuse, opacity, bump, specular or environment map.
 */
public abstract class BaseMap extends Node {
    public final BooleanField enabled = new BooleanField(this, "enabled", 0, true);
    public final BooleanField bilinearFilteringEnabled = new BooleanField(this, "bilinearFilteringEnabled", 0, false);

    /**
     * Sets the appearance up for this map; false when the map is off or has no usable image.
     */
    abstract boolean applyTo(ShoutRenderer ctx, MultiAppearance appearance);

    /**
     * Whether the texture holds an image of positive size.
     */
    boolean hasUsableImage(PixelBasedTexture t) {
	// Each link may be null, so it is tested before width, height and format are read; a format of
	// 0 also counts as unusable.
	return t.pixelSource != null && t.pixelSource.textureMap != null && t.pixelSource.textureMap.width > 0
		&& t.pixelSource.textureMap.height > 0 && t.pixelSource.textureMap.format > 0;
    }
}
