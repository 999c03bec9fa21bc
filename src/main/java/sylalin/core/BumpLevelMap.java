package sylalin.core;

/**
 * A normal map for a MultiAppearance: its green and blue levels turn the surface normal across u
 * and v, 127 leaving it as it is.
 */
public class BumpLevelMap extends SingleTextureMap {

    boolean applyTo(ShoutRenderer ctx, MultiAppearance app) {
	if (!enabled.value)
	    return false;
	updateTexture(ctx);
	app.bumpTexture = hasImage ? getTexture() : null;
	if (app.bumpTexture == null)
	    return false;
	app.twoSided = bilinearFilteringEnabled.value || ctx.isDeviceReady();
	app.bumpEnabled = isRepeatS();
	app.envEnabled = isRepeatT();
	int[] offset = fixedOffsets(app, app.bumpTexture);
	app.envFilter = offset[0];
	app.envWrap = offset[1];
	return true;
    }
}
