/*
 * Saves a renderer's nine UV matrix floats by copy, its appearance by reference and its lighting,
 * transparency and smooth flags. It then hands them back through copyMatrix and setAppearance.
 */
package sylalin.core.awt;

import sylalin.core.MultiAppearance;

public class AppearanceState implements StateSnapshot {

	private float[] uvMatrix;
	private MultiAppearance appearance;
	private boolean lighting,transparency,smooth;

	public AppearanceState() {
		uvMatrix=new float[9];
	}

	public void save(AbstractRenderer target) {
		System.arraycopy(target.matrix3, 0, uvMatrix, 0, 9);
		appearance=(MultiAppearance)target.appearance;
		lighting=target.lighting;
		transparency=target.transparency;
		smooth=target.smooth;
	}

	public void restore(AbstractRenderer target) {
		target.copyMatrix(uvMatrix);
		target.setAppearance(appearance, lighting, transparency, smooth);
	}
}
