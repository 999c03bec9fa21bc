package sylalin.core;

/**
 * A texture map whose red level scales the specular light of a MultiAppearance.
 */
public class SpecularLevelMap extends SingleTextureMap {

    boolean applyTo(ShoutRenderer ctx, MultiAppearance app) {
	if (!enabled.value)
	    return false;
	updateTexture(ctx);
	app.opacityTexture = hasImage ? getTexture() : null;
	if (app.opacityTexture == null)
	    return false;
	app.shadowEnabled = bilinearFilteringEnabled.value || ctx.isDeviceReady();
	app.hasEmissive = isRepeatS();
	app.hasSpecularColor = isRepeatT();
	// the map's level counts in full
	app.wrapMode = 255;
	int[] offset = fixedOffsets(app, app.opacityTexture);
	app.mipLevel = offset[0];
	app.filterMode = offset[1];
	return true;
    }
}
