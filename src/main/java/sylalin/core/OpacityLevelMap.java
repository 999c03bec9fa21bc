/*
 * Copies an opacity texture and its repeat, filtering and offset settings into a MultiAppearance,
 * which shares one texture mapping index and one set of texture bounds with the appearance's other
 * maps.
 */
package sylalin.core;

/**
 * A texture map that supplies the opacity level of a MultiAppearance.
 */
public class OpacityLevelMap extends SingleTextureMap {
    
    /**
     * Returns false when disabled or when the texture has no usable size; opacityBilinear is still
     * updated in the latter case.
     */
    boolean applyTo(ShoutRenderer rContext, MultiAppearance app) {
        if (!enabled.value) return false;
        
        updateTexture(rContext);
        
        app.opacityBilinear = bilinearFilteringEnabled.value || rContext.isDeviceReady();
        app.opacityTexture = (hasImage ? getTexture() : null);

        if (app.opacityTexture == null || app.opacityTexture.width <= 0 
                || app.opacityTexture.height <= 0) {
            return false;
        }
        app.opacityRepeatS = isRepeatS();
        app.opacityRepeatT = isRepeatT();

        int borderH = app.opacityTexture.width - 1;
        int borderV = app.opacityTexture.height - 1;
        // A textureMappingIndex of -1 means no map has claimed the appearance yet, so this map
        // sets the mapping and the bounds. A later map on an untextured device with different
        // bounds is resampled to the stored ones, for example to 256 wide when textureMaxU is 255.
        if (app.textureMappingIndex == -1) {
            app.textureMappingIndex = textureMappingIndex.value;
            app.textureMaxU = app.opacityTexture.width - 1; // store width - 1
            app.textureMaxV = app.opacityTexture.height - 1; // store height - 1
        } else if (!rContext.getDevice().isTextured()
                && (borderH != app.textureMaxU || borderV != app.textureMaxV)) {
            TextureMap.resample(app.opacityTexture,
                    app.textureMaxU  + 1, app.textureMaxV + 1);
            borderH = app.opacityTexture.width - 1;
            borderV = app.opacityTexture.height - 1;
        }

        if (offsetUV.value != null && offsetUV.value.length > 1) {
            app.opacityOffsetU = offsetUV.value[0];
            app.opacityOffsetV = offsetUV.value[1];
            // The offsets become 16.16 fixed point scaled by the bounds: an offset of 0.5 with
            // borderH 255 gives 0.5 * (255 << 16) = 8355840.
            app.opacityOffsetUFixed = (int) (app.opacityOffsetU * (borderH << 16));
            app.opacityOffsetVFixed = (int) (app.opacityOffsetV * (borderV << 16));
        } else {
            app.opacityOffsetU = 0.0f;
            app.opacityOffsetV = 0.0f;
            app.opacityOffsetUFixed = 0;
            app.opacityOffsetVFixed = 0; 
        }

        return true;
    }
}
