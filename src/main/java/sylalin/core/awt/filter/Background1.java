package sylalin.core.awt.filter;

import sylalin.core.TextureMap;

//this implementation copies the image colours over the whole buffer, ignoring alpha and the background colour
public class Background1 implements BackgroundFilter {

	
	/**
	 * The image must cover dheight rows of dwidth; missing green or blue reuse red, giving grey.
	 * Output is always opaque.
	 */
	public void apply(int[] pixels3, int dwidth, int dheight, TextureMap backgroundImage, int background) {
		byte[][] red = backgroundImage.redChannel;
		byte[][] green = backgroundImage.greenChannel;
		byte[][] blue = backgroundImage.blueChannel;
		if (green == null) green = red;
		if (blue == null) blue = red;

		int cont = 0;

		for (int y = 0; y < dheight; y++) {
			for (int x = 0; x < dwidth; x++) {

				pixels3[cont++] = 0xff000000 + ((red[y][x] & 0xff) << 16) + ((green[y][x] & 0xff) << 8) +
						((blue[y][x] & 0xff));
			}
		}
	}

}
