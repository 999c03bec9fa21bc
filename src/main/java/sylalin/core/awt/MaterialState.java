package sylalin.core.awt;

import sylalin.core.Material;
import sylalin.core.TextureMap;

/**
 * MaterialState is a base utility class that can be used for state storage.
 * It stores basic Material parameters.
 *
 */

public class MaterialState implements StateSnapshot {

	private Material material;
	private boolean lighting;
	private boolean transparency;
	private TextureMap texture;
	private boolean repeatS;
	private boolean repeatT,bilinear;
	private float offsetU,offsetV;

	public MaterialState() {
	}

	/**
	 * material and texture are kept as references, not copies, so later changes to those objects
	 * show up on restore.
	 */
	public void save(AbstractRenderer target) {
		material=target.material;
		lighting=target.lighting;
		transparency=target.transparency;
		texture=target.texture;
		repeatS=target.repeatS;
		repeatT=target.repeatT;
		offsetU=target.offsetU;
		offsetV=target.offsetV;
		bilinear=target.bilinear;
	}

	/**
	 * The arguments must stay in the parameter order that setMaterial and setTexture take.
	 */
	public void restore(AbstractRenderer target) {
		target.setMaterial(material, lighting,transparency);
		target.setTexture(texture, repeatS,repeatT,offsetU, offsetV,bilinear);
	}

}
