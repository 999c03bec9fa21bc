/*
 * Extends the appearance snapshot with an OGLRenderDevice's 12-float transform, its dirty and
 * clipped flags, and its light data. Both methods cast the target, so any other renderer type
 * throws ClassCastException.
 */
package sylalin.core.awt;

public class OGLAppearanceState extends AppearanceState {

	private final float[] matrix=new float[12];
	private boolean transformDirty,transformClipped;
	private final float[] lightData=new float[48];
	private int lightCount;

	public OGLAppearanceState() {
		lightCount=0;
	}

	public final void save(AbstractRenderer target) {
		super.save(target);
		OGLRenderDevice oglTarget=(OGLRenderDevice)target;
		System.arraycopy(oglTarget.transformMatrix, 0, matrix, 0, 12);
		transformDirty=oglTarget.transformDirty;
		transformClipped=oglTarget.transformClipped;
		lightCount=oglTarget.lightCount;
		// Light floats are copied only when lights exist; otherwise restore passes null and zero,
		// so stale lightData is never replayed.
		if(lightCount>0)
			System.arraycopy(oglTarget.lightData, 0, lightData, 0, 48);
	}

	public final void restore(AbstractRenderer target) {
		super.restore(target);
		OGLRenderDevice oglTarget=(OGLRenderDevice)target;
		oglTarget.setTransform(matrix,transformDirty,transformClipped);
		if(lightCount>0)
			oglTarget.setLightParams(lightData, lightCount);
		else
			oglTarget.setLightParams(null, 0);
	}
}
