/*
 * Adds to the material snapshot a copy of an OGLRenderDevice's 12-float transform and its 48 light
 * floats, after the material fields are saved.
 */
package sylalin.core.awt;

/**
 * Utility that stores the most important state settings for the
 * <code>OGLRenderDevice</code>. (light values and transform)
 *
 */
public class OGLTransformState extends MaterialState {

	private final float[] matrix=new float[12];
	private final float[] lightData=new float[48];
	private int lightCount;

	public OGLTransformState() {
		lightCount=0;
	}

	public final void save(AbstractRenderer target) {
		super.save(target);
		OGLRenderDevice oglTarget=(OGLRenderDevice)target;
		System.arraycopy(oglTarget.transformMatrix, 0, matrix, 0, 12);
		lightCount=oglTarget.lightCount;
		// Light data is copied only for a positive count, and restore sends null with zero
		// otherwise, so old buffer contents are never reused.
		if(lightCount>0)
			System.arraycopy(oglTarget.lightData, 0, lightData, 0, 48);
	}

	public final void restore(AbstractRenderer target) {
		super.restore(target);
		OGLRenderDevice oglTarget=(OGLRenderDevice)target;
		// Dirty and clipped flags are not saved here, so restore always passes false for both.
		oglTarget.setTransform(matrix,false,false);
		if(lightCount>0)
			oglTarget.setLightParams(lightData, lightCount);
		else
			oglTarget.setLightParams(null, 0);
	}
}
