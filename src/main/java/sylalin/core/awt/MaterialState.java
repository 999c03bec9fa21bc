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
	private boolean wireframe;
	private boolean cullBack;
	private TextureMap appearance;
	private boolean lighting;
	private boolean smooth,twoSided;
	private float alpha,shininess;

	public MaterialState() {
	}

	/**
	 * material and parent are kept as references, not copies, so later changes to those objects
	 * show up on restore.
	 */
	public void save(AbstractRenderer target) {
		material=target.material;
		wireframe=target.lighting;
		cullBack=target.transparency;
		appearance=target.parent;
		lighting=target.depthSorted;
		smooth=target.clipped;
		alpha=target.scaleX;
		shininess=target.scaleY;
		twoSided=target.billboard;
	}

	/**
	 * The arguments must stay in the parameter order that setMaterial and setParent take.
	 */
	public void restore(AbstractRenderer target) {
		target.setMaterial(material, wireframe,cullBack);
		target.setParent(appearance, lighting,smooth,alpha, shininess,twoSided);
	}

}
