/*
 * Pairs a URL with its decoded pixels. The decoding constructor reads the image, and an optional
 * alpha image, with ImageIO. It splits every pixel into the per-channel byte arrays of a
 * TextureMap.
 */
package sylalin.core;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A decoded image and where it came from.
 */
public class TextureImage {
    public URL url;
    public TextureMap textureMap;

    public TextureImage(URL url) {
	this.url = url;
    }

    /**
     * Decodes a PNG, GIF or JPEG image into a TextureMap. The alpha comes from the grey level of
     * alphaData, a second image of the same size, or else from the image's own alpha.
     * @throws Exception when the bytes are not an image.
     */
    public TextureImage(URL url, byte[] imageData, byte[] alphaData, Component component) throws Exception {
	this(url);
	BufferedImage image = decode(imageData);
	BufferedImage alphaImage = alphaData == null ? null : decode(alphaData);
	int w = image.getWidth(), h = image.getHeight();
	boolean alpha = alphaImage != null || image.getColorModel().hasAlpha();
	TextureMap map = new TextureMap();
	map.width = w;
	map.height = h;
	map.format = (byte) (alpha ? 4 : 3);
	// Rows first: channel[y][x], so each row is one byte array of width w.
	map.redChannel = new byte[h][w];
	map.greenChannel = new byte[h][w];
	map.blueChannel = new byte[h][w];
	map.alphaChannel = alpha ? new byte[h][w] : null;
	for (int y = 0; y < h; y++) {
	    for (int x = 0; x < w; x++) {
		int argb = image.getRGB(x, y);
		// The byte casts keep the low 8 bits after each shift, the red, green and blue parts of
		// the ARGB int.
		map.redChannel[y][x] = (byte) (argb >> 16);
		map.greenChannel[y][x] = (byte) (argb >> 8);
		map.blueChannel[y][x] = (byte) argb;
		if (alphaImage != null)
		    map.alphaChannel[y][x] = (byte) (alphaImage.getRGB(x % alphaImage.getWidth(), y % alphaImage.getHeight()) >> 16);
		else if (alpha)
		    map.alphaChannel[y][x] = (byte) (argb >>> 24);
	    }
	}
	textureMap = map;
    }

    private static BufferedImage decode(byte[] data) throws Exception {
	BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
	// ImageIO.read returns null when no reader recognizes the bytes.
	if (image == null)
	    throw new Exception("not an image");
	return image;
    }
}
