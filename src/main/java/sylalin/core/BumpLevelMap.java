/*
 * Fills the bump slots of a MultiAppearance: it refreshes its texture, and when there is an image
 * copies the filtering, repeat flags and fixed-point u and v offsets into the appearance.
 */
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
	app.bumpBilinear = bilinearFilteringEnabled.value || ctx.isDeviceReady();
	app.bumpRepeatS = isRepeatS();
	app.bumpRepeatT = isRepeatT();
	int[] offset = fixedOffsets(app, app.bumpTexture);
	app.bumpOffsetUFixed = offset[0];
	app.bumpOffsetVFixed = offset[1];
	return true;
    }
}
