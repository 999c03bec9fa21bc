/*
 * Sends a cube map's per-face flags and images to a renderer, applies the view matrix, then
 * flushes; a null renderer or cube does nothing.
 */
package sylalin.core;

import sylalin.core.awt.AbstractRenderer;

class CubeMapApplier
{
	static void applyCubeMap(AbstractRenderer renderer, EnvironmentCubeMap cube, float[] viewMatrix, boolean zFar)
	{
		if (renderer == null || cube == null)
			return;
		
		renderer.updateVisibility(
				cube.faceHasTexture,
				cube.faceImages,
				zFar);

		renderer.applyMatrix(viewMatrix);

		renderer.flush();		
	}
}
