/*
 * Implements BackgroundFilter for a texture indexed like the buffer: texel (x, y) becomes entry
 * y*dwidth + x, mixed with the background colour by its alpha.
 */
package sylalin.core.awt.filter;

import sylalin.core.TextureMap;

public class Background0 implements BackgroundFilter {

	// blends the image over the background colour using the image's alpha channel.
	public void apply(int[] pixels3, int dwidth, int dheight, TextureMap backgroundImage, int background) {
		int r = (background >> 16) & 0xff;
		int g = (background >> 8) & 0xff;
		int b = background & 0xff;

		byte[][] alpha = backgroundImage.alphaChannel;
		byte[][] red = backgroundImage.redChannel;
		byte[][] green = backgroundImage.greenChannel;
		byte[][] blue = backgroundImage.blueChannel;
		// A single-channel texture reuses red for green and blue, giving grey.
		if (green == null) green = red;
		if (blue == null) blue = red;

		int cont = 0;

		for (int y = 0; y < dheight; y++) {
			for (int x = 0; x < dwidth; x++) {
				int a = alpha[y][x] & 0xff;
				int ai = 255 - (a & 0xff);

				// Both terms divide by 256: alpha 255 over red 255 gives 254.
				pixels3[cont++] = 0xff000000 + ((((ai * r) >> 8) + ((a * (red[y][x] & 0xff)) >> 8)) << 16) + ((((ai * g) >> 8) + ((a * (green[y][x] & 0xff)) >> 8))	<< 8) + 
						((((ai * b) >> 8) + ((a * (blue[y][x] & 0xff)) >> 8)));
			}
		}
	}

}
