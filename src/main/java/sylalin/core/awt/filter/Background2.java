/*
 * Fills the buffer with the texture stretched to dwidth by dheight, then mixes each sample over
 * the background colour by its interpolated alpha. apply maps each output pixel back to a
 * fractional source position, and interpolate weighs the four surrounding texels for one channel
 * at a time. Results go to a two-dimensional array first and are then copied row by row into
 * pixels3.
 */
package sylalin.core.awt.filter;

import sylalin.core.TextureMap;

//this implementation scales the image to the buffer size
public class Background2 implements BackgroundFilter {

	public void apply(int[] pixels3, int dwidth, int dheight, TextureMap backgroundImage, int background) {
		int r = (background >> 16) & 0xff;
		int g = (background >> 8) & 0xff;
		int b = background & 0xff;

		byte[][] alpha = backgroundImage.alphaChannel;
		byte[][] red = backgroundImage.redChannel;
		byte[][] green = backgroundImage.greenChannel;
		byte[][] blue = backgroundImage.blueChannel;
		if (green == null) green = red;
		if (blue == null) blue = red;

		int bg[][] = new int[dheight][dwidth];
		int fg[] = new int[dwidth * dheight];
		int cont3 = 0;

		// This is the number of source texels per output pixel: a 100-wide texture in a 200-wide
		// buffer gives 0.5, so x = 3 samples at 1.5, between columns 1 and 2 with weight 0.5.
		float scaleX = backgroundImage.width / (float) dwidth;
		float scaleY = backgroundImage.height / (float) dheight;

		int vAlpha;
		int vRed;
		int vGreen;
		int vBlue;

		for (int y = 0; y < dheight; y++) {
			float aValue = y * scaleY;
			int a1 = (int) aValue;
			int a2 = a1 + 1;

			// The fraction is taken before clamping, so on the last row a2 clamps to a1 and the
			// weight has no effect.
			float factorA = (aValue - (a1));

			if (a1 < 0)
				a1 = 0;
			else if (a1 > backgroundImage.height - 1)
				a1 = backgroundImage.height - 1;

			if (a2 < 0)
				a2 = 0;
			else if (a2 > backgroundImage.height - 1)
				a2 = backgroundImage.height - 1;

			for (int x = 0; x < dwidth; x++) {
				float value0 = x * scaleX;
				int c1 = (int) value0;
				int c2 = c1 + 1;

				float factorC = (value0 - (float) c1);

				if (c1 < 0)
					c1 = 0;
				else if (c1 > backgroundImage.width - 1)
					c1 = backgroundImage.width - 1;

				if (c2 < 0)
					c2 = 0;
				else if (c2 > backgroundImage.width - 1)
					c2 = backgroundImage.width - 1;

				// With no alpha channel, every pixel counts as opaque.
				vAlpha = 255;
				if (alpha != null) {
					vAlpha = interpolate(alpha, a1, c1, a2, c2, factorA, factorC);
				}
				vRed = interpolate(red, a1, c1, a2, c2, factorA, factorC);
				vGreen = interpolate(green, a1, c1, a2, c2, factorA, factorC);
				vBlue = interpolate(blue, a1, c1, a2, c2, factorA, factorC);

				int ai = 255 - vAlpha;

				bg[y][x] = 0xff000000 + 
				((((ai * r) >> 8) + ((vAlpha * vRed) >> 8)) << 16) 
				+
				((((ai * g) >> 8) + ((vAlpha * vGreen) >> 8)) << 8)
				+
				(((ai * b) >> 8) + ((vAlpha * vBlue) >> 8))
				;

				fg[cont3++] = bg[y][x];
			}
		}
		int cont = 0;
		for (int y = 0; y < dheight; y++) {
			for (int x = 0; x < dwidth; x++) {
				pixels3[cont++] = bg[y][x];
			}
		}
	}

	// bilinear interpolation of one channel, clamped to 0..255
	private int interpolate(byte[][] red, int a1, int c1, int a2, int c2, float factorA, float factorC) {

		float v1 = (red[a1][c1] & 0xff) + factorC*((red[a1][c2] & 0xff) - (red[a1][c1] & 0xff));
		float v2 = (red[a2][c1] & 0xff) + factorC*((red[a2][c2] & 0xff) - (red[a2][c1] & 0xff));
		// Adding 0.4999 before truncating rounds to nearest; this method serves every channel, not
		// only red.
		int value = (int) ((v1 + factorA*(v2 - v1)) + 0.4999f);
		if (value < 0)
			value = 0;
		else if (value > 255)
			value = 255;
		return value;
	}
}
