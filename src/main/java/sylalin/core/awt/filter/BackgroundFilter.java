/*
 * Fills a dwidth-by-dheight pixel buffer from a texture and background colour.
 */
package sylalin.core.awt.filter;

import sylalin.core.TextureMap;

public interface BackgroundFilter {
	public void apply(int[] pixels3, int dwidth, int dheight, TextureMap backgroundImage, int background);
}
