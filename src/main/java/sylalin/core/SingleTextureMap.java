/*
 * Supplies the image, offsets and repeat flags that concrete maps copy into a MultiAppearance.
 * updateTexture must run first each frame: it refreshes the PixelBasedTexture and sets hasImage
 * and the map that getTexture returns. Both keep their values until the next call.
 */
package sylalin.core;

/**
 * A map that takes its image from one PixelBasedTexture.
 */
public abstract class SingleTextureMap extends BaseMap {
    public final NodeField texture = new NodeField(this, "texture", 37, null);
    /** The u and v offsets, as fractions of the map. */
    public final FloatArrayField offsetUV = new FloatArrayField(this, "offsetUV", 11, new float[] { 0, 0 });
    /** Which of the MultiMesh's textureMappings gives the coordinates. */
    public final IntField textureMappingIndex = new IntField(this, "textureMappingIndex", 0, 0);

    boolean hasImage;
    private TextureMap map;

    /**
     * Updates the texture for this frame and takes its image.
     */
    void updateTexture(ShoutRenderer ctx) {
	PixelBasedTexture t = texture.getValue() instanceof PixelBasedTexture ? (PixelBasedTexture) texture.getValue() : null;
	if (t != null)
	    t.update(ctx);
	// hasUsableImage decides; a texture of another type, or none, gives no image.
	hasImage = t != null && hasUsableImage(t);
	map = hasImage ? t.pixelSource.textureMap : null;
    }

    TextureMap getTexture() {
	return map;
    }

    /**
     * The first map an appearance meets sets its texture mapping and size. Returns offsetUV in
     * 16.16 fixed point across the map, u then v.
     */
    int[] fixedOffsets(MultiAppearance app, TextureMap map) {
	// -1 means no map has claimed the appearance yet; later maps keep the first map's mapping
	// index and size.
	if (app.textureMappingIndex == -1) {
	    app.textureMappingIndex = textureMappingIndex.value;
	    app.textureMaxU = map.width - 1;
	    app.textureMaxV = map.height - 1;
	}
	float[] o = offsetUV.value;
	// A missing or short offsetUV gives zero offsets.
	if (o == null || o.length < 2)
	    return new int[2];
	// Shift binds looser than minus, so this is (width - 1) << 16: an offset of 0.5 on a 257-wide
	// map gives 0.5 * 16777216 = 8388608, which is texel 128 in 16.16.
	return new int[] { (int) (o[0] * (map.width - 1 << 16)), (int) (o[1] * (map.height - 1 << 16)) };
    }

    /**
     * False when texture is not a PixelBasedTexture.
     */
    boolean isRepeatS() {
	return texture.getValue() instanceof PixelBasedTexture && ((PixelBasedTexture) texture.getValue()).repeatS.value;
    }

    boolean isRepeatT() {
	return texture.getValue() instanceof PixelBasedTexture && ((PixelBasedTexture) texture.getValue()).repeatT.value;
    }
}
