package sylalin.core;

/**
 * A texture map that supplies the opacity level of a MultiAppearance.
 */
public class OpacityLevelMap extends SingleTextureMap {
    
    /**
     * Returns false when disabled or when the texture has no usable size; lightingOn is still
     * updated in the latter case.
     */
    boolean applyTo(ShoutRenderer rContext, MultiAppearance app) {
        if (!enabled.value) return false;
        
        updateTexture(rContext);
        
        app.lightingOn = bilinearFilteringEnabled.value || rContext.isDeviceReady();
        app.environmentTexture = (hasImage ? getTexture() : null);

        if (app.environmentTexture == null || app.environmentTexture.width <= 0 
                || app.environmentTexture.height <= 0) {
            return false;
        }
        app.opacityEnabled = isRepeatS();
        app.opacityInverted = isRepeatT();

        int borderH = app.environmentTexture.width - 1;
        int borderV = app.environmentTexture.height - 1;
        // The first call records the mapping index and width - 1 and height - 1; later, on an
        // untextured device, a texture whose size changed is resampled back to the recorded size.
        if (app.cachedShading == -1) {
            app.cachedShading = textureMappingIndex.value;
            app.specularR = app.environmentTexture.width - 1; // store width - 1
            app.lightsSeen = app.environmentTexture.height - 1; // store height - 1
        } else if (!rContext.getDevice().isTextured()
                && (borderH != app.specularR || borderV != app.lightsSeen)) {
            TextureMap.resample(app.environmentTexture,
                    app.specularR  + 1, app.lightsSeen + 1);
            borderH = app.environmentTexture.width - 1;
            borderV = app.environmentTexture.height - 1;
        }

        // At least two offset values are needed.
        if (offsetUV.value != null && offsetUV.value.length > 1) {
            app.opacityScale = offsetUV.value[0];
            app.opacityBias = offsetUV.value[1];
            // Offsets become 16.16 fixed point across the border: scale 0.5 with width 257 gives
            // 0.5 * (256 << 16) = 8388608, which is 128.0.
            app.specularFilter = (int) (app.opacityScale * (borderH << 16));
            app.specularWrap = (int) (app.opacityBias * (borderV << 16));
        } else {
            app.opacityScale = 0.0f;
            app.opacityBias = 0.0f;
            app.specularFilter = 0;
            app.specularWrap = 0; 
        }

        return true;
    }
}
