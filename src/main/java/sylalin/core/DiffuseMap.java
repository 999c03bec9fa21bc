/*
 * Sets up the diffuse texture part of a MultiAppearance for the renderer. It refreshes the
 * texture, then copies filtering, wrapping and UV offset settings, and records the texture's
 * mapping index and size only if no earlier map has set them. It returns false when disabled or
 * when no texture of positive size is available.
 */
package sylalin.core;

public class DiffuseMap extends SingleTextureMap
{
	/**
	 * @return <code>true</code> if appearance was successfuly set up by this texture, 
	 * <code>false</code> in case of failure. 
	 */
	boolean applyTo(ShoutRenderer renderer, MultiAppearance appearance)
	{
		if (!enabled.getValue())
			return false;
		
		updateTexture(renderer);
		
		// With no image loaded the appearance gets no texture, so the size check below returns
		// false.
		appearance.texture = hasImage ? getTexture() : null;
		appearance.diffuseBilinear = bilinearFilteringEnabled.getValue() || renderer.isDeviceReady();
		
		if (appearance.texture == null || appearance.texture.width <= 0 || appearance.texture.height <= 0)
			return false;
			
		appearance.diffuseRepeatS = isRepeatS();
		appearance.diffuseRepeatT = isRepeatT();

		int maxU = appearance.texture.width - 1;
		int maxV = appearance.texture.height - 1;
		
		if (offsetUV.value == null || offsetUV.value.length <= 1)
		{
			appearance.diffuseOffsetU = 0;
			appearance.diffuseOffsetV = 0;
			appearance.diffuseOffsetUFixed = 0;
			appearance.diffuseOffsetVFixed = 0;
		}	
		else
		{
			// offsets in 16.16 fixed point texel units
			appearance.diffuseOffsetU = offsetUV.value[0];
			appearance.diffuseOffsetV = offsetUV.value[1];
			// Example: offset 0.5 on a 256-wide texture gives maxU 255, 255 << 16 = 16711680,
			// times 0.5 = 8355840.
			appearance.diffuseOffsetUFixed = (int)(appearance.diffuseOffsetU * (maxU << 16));
			appearance.diffuseOffsetVFixed = (int)(appearance.diffuseOffsetV * (maxV << 16));
		}

		// -1 marks an appearance no map has claimed yet, so the first map applied sets the mapping
		// index and bounds.
		if (appearance.textureMappingIndex == -1)
		{
			appearance.textureMappingIndex = textureMappingIndex.value;
			appearance.textureMaxU = appearance.texture.width - 1;
			appearance.textureMaxV = appearance.texture.height - 1;
		}
		
		// A material already applied stays marked only if it modulates the texture with its
		// diffuse color.
		if (appearance.materialApplied)
			appearance.materialApplied = appearance.currentMaterial.modulateTextureWithDiffuse.value;
		
		return true;
	}	
}
