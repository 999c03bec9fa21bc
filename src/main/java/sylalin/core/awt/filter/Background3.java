/*
 * Places the texture unscaled at the centre of the buffer. Positions it does not cover get the
 * background value, and covered ones get the texel, mixed over the background colour when its
 * alpha is below 255. Results are gathered in a two-dimensional array, then copied into pixels3.
 */
package sylalin.core.awt.filter;

import sylalin.core.TextureMap;

public class Background3 implements BackgroundFilter {

	//this implementation move the image to the center in the background.
	
	public void apply(int[] pixels3, int dwidth, int dheight, TextureMap backgroundImage, int background) {

		int r = (background >> 16) & 0xff;
		int g = (background >> 8) & 0xff;
		int b = background & 0xff;

		// A 600-wide texture in a 640-wide buffer starts at x = 20; a wider texture gives a
		// negative offset and shows only its central part.
		int ancho = (dwidth - backgroundImage.width) / 2;
		int alto = (dheight - backgroundImage.height) / 2;

		int bg[][] = new int[dheight][dwidth];

		int fg[] = new int[dwidth * dheight];
		int cont3 = 0, cont = 0;

		byte[][] alpha = backgroundImage.alphaChannel;
		byte[][] red = backgroundImage.redChannel;
		byte[][] green = backgroundImage.greenChannel;
		byte[][] blue = backgroundImage.blueChannel;
		if (green == null) green = red;
		if (blue == null) blue = red;

		int fila, columna;
		for (int y = 0; y < dheight; y++) {
			fila = y - alto;

			for (int x = 0; x < dwidth; x++) {

				columna = x - ancho;
				if ((columna < 0) || (columna > backgroundImage.width - 1) || (fila < 0) || (fila > backgroundImage.height - 1)) {
					// Outside the texture, the background int is written as given, including its
					// own alpha byte.
					bg[y][x] = background;

				} else {

					if (alpha != null && ((alpha[fila][columna]&0xff) != 0xff)) {
						int a = alpha[fila][columna] & 0xff;
						int ai = 255 - (a & 0xff);
						
						bg[y][x] = 0xff000000 + ((((ai * r) >> 8) + ((a * (red[fila][columna] & 0xff)) >> 8)) << 16) + ((((ai * g) >> 8) + ((a * (green[fila][columna] & 0xff)) >> 8)) << 8) + 
								((((ai * b) >> 8) + ((a * (blue[fila][columna] & 0xff)) >> 8)));
					} else {
						bg[y][x] = 0xff000000;
						bg[y][x] += ((red[fila][columna] & 0xff) << 16) + ((green[fila][columna] & 0xff) << 8) + ((blue[fila][columna] & 0xff));

					}
				}
				fg[cont3++] = bg[y][x];
			}
		}

		for (int y = 0; y < dheight; y++) {
			for (int x = 0; x < dwidth; x++) {
				pixels3[cont++] = bg[y][x];
			}
		}

	}
}
