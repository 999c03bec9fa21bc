/*
 * Fills the specular fields of a MultiAppearance and returns whether the map takes effect.
 */
package sylalin.core;

/**
 * A texture map whose red level scales the specular light of a MultiAppearance.
 */
public class SpecularLevelMap extends SingleTextureMap {

    boolean applyTo(ShoutRenderer ctx, MultiAppearance app) {
	// A disabled map leaves the appearance untouched; an enabled one without an image clears
	// specularTexture and returns false.
	if (!enabled.value)
	    return false;
	updateTexture(ctx);
	app.specularTexture = hasImage ? getTexture() : null;
	if (app.specularTexture == null)
	    return false;
	// Bilinear filtering is on when the field asks for it or the device is ready.
	app.specularBilinear = bilinearFilteringEnabled.value || ctx.isDeviceReady();
	app.specularRepeatS = isRepeatS();
	app.specularRepeatT = isRepeatT();
	// the map's level counts in full
	app.specularLevel = 255;
	int[] offset = fixedOffsets(app, app.specularTexture);
	app.specularOffsetUFixed = offset[0];
	app.specularOffsetVFixed = offset[1];
	return true;
    }
}
