/*
 * Holds a texture's pixel source, which can be set from channel arrays, from encoded image bytes,
 * or by loading a URL through the viewer's cache and resource loader. Every change, successful or
 * not, goes through notifyPixelsChanged, which writes the viewer clock time into pixelsChanged.
 * That field is registered in observedFields. The width, height and channel accessors read the
 * TextureMap inside the current source and return zero or null when there is none.
 */
package sylalin.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
* Subclasses of {@link sylalin.core.PixelBasedTexture} create textures whose pixel data can be directly controlled.
* This base class allows applications to explicitly set source pixel data by calling {@link #setCustomPixels(int, int, byte[][], byte[][], byte[][], byte[][])} or {@link #setCustomPixels(byte[], byte[], URL)}.
*
* @see sylalin.core.Texture
*/
public class PixelBasedTexture extends Texture {

    /**
     * Holds the time of the last pixel change, or 0.0 when there is no viewer.
     */
    public final DoubleField pixelsChangedField = new DoubleField(this, "pixelsChanged", 0, 0);

    public final BooleanField repeatS = new BooleanField(this, "repeatS", 0, true);

    public final BooleanField repeatT = new BooleanField(this, "repeatT", 0, true);

    public final BooleanField perspectiveCorrectField = new BooleanField(this, "perspectiveCorrect", 0, true);

    /**
     * Null when no pixels are set or when the last attempt to set them failed.
     */
    public TextureImage pixelSource;

    /**
     * These constants match the cases of getChannel.
     */
    public static final int RED = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    public static final int ALPHA = 3;

    public PixelBasedTexture() {
        this(null);
    }

    public PixelBasedTexture(SylaLinViewer viewer) {
        setViewer(viewer);
        observedFields.addElement(pixelsChangedField);
    }

    /**
    * Stamps the pixelsChanged field with the viewer's current time.
    */
    protected void notifyPixelsChanged() {
        double time = getViewer() == null ? 0.0 : getViewer().getClock().getAbsoluteTime();
        pixelsChangedField.setValue(time);
    }

    /**
    * Returns the rows of one channel (RED, GREEN, BLUE or ALPHA), or a copy of them if copy is true.
    */
    public byte[][] getChannel(int channel, boolean copy) {
        byte[][] data = null;
        if (pixelSource != null && pixelSource.textureMap != null) {
            switch (channel) {
                case 0:
                    data = pixelSource.textureMap.redChannel;
                    break;
                case 1:
                    data = pixelSource.textureMap.greenChannel;
                    break;
                case 2:
                    data = pixelSource.textureMap.blueChannel;
                    break;
                case 3:
                    data = pixelSource.textureMap.alphaChannel;
                    break;
                default:
                    break;
            }
        }
        if (copy && data != null) {
            // The copy sizes every row by the first row's length, so the rows are expected to be
            // equally long.
            byte[][] copied = new byte[data.length][data[0].length];
            int length = data.length;
            while (--length >= 0) {
                System.arraycopy(data[length], 0, copied[length], 0, data[0].length);
            }
            return copied;
        }
        return data;
    }

    public boolean setCustomPixels(int width, int height, byte[][] red, byte[][] green, byte[][] blue, byte[][] alpha) {
        // Red, green and blue must each have height rows; alpha is optional, but if given it must
        // match as well.
        if (width > 0 && height > 0 && red != null && green != null && blue != null && red.length == height && green.length == height && blue.length == height
                && (alpha == null || alpha.length == height)) {
            int length = red.length;
            while (--length >= 0) {
                // Each row must be exactly width long; a single wrong row rejects the whole set,
                // clears pixelSource and still stamps the change.
                if (red[length].length != width || green[length].length != width || blue[length].length != width
                        || (alpha != null && alpha[length].length != width)) {
                    pixelSource = null;
                    notifyPixelsChanged();
                    return false;
                }
            }
            TextureMap map = new TextureMap();
            map.width = width;
            map.height = height;
            // Format 3 means no alpha and 4 means alpha is present; the arrays are stored as
            // given, so later writes to them change the texture.
            map.format = (byte) (alpha == null ? 3 : 4);
            map.redChannel = red;
            map.greenChannel = green;
            map.blueChannel = blue;
            map.alphaChannel = alpha;
            pixelSource = new TextureImage(null);
            pixelSource.textureMap = map;
            notifyPixelsChanged();
            return true;
        }
        pixelSource = null;
        notifyPixelsChanged();
        return false;
    }

    public boolean setCustomPixels(byte[] imageData, byte[] alphaData, URL url) {
        // The old source is dropped first, so any failure below leaves pixelSource null.
        pixelSource = null;
        if (imageData != null) {
            try {
                // Decoding uses the viewer's component; any exception, including a missing viewer,
                // is caught and results in false.
                pixelSource = new TextureImage(url, imageData, alphaData, getViewer().getComponent());
                // Only successful decodes that have a URL are cached, keyed by that URL.
                if (url != null) {
                    getViewer().getTextureCache().put(url, pixelSource);
                }
            } catch (Exception e) {}
        }
        notifyPixelsChanged();
        return pixelSource != null;
    }

    /**
    * Takes the image at url from the viewer's texture cache, or else loads it through the
    * viewer's resource loader: pixelsChanged is stamped once it is there.
    */
    public void load(final URL url) {
        // getViewer() must be non-null here; a cache hit is used at once, without loading.
        TextureImage cached = (TextureImage) getViewer().getTextureCache().get(url);
        if (cached != null) {
            pixelSource = cached;
            notifyPixelsChanged();
            return;
        }
        getViewer().getResourceLoader().enqueue(new ResourceHandle() {
            private Object image;

            public int getState() {
                // Reports ready only after a decode succeeds; after a read failure it stays in the
                // loading state.
                return image == null ? STATE_LOADING : STATE_READY;
            }

            public Object getResource() {
                return image;
            }

            public void setResource(Object object) {
            }

            public URL getUrl() {
                return url;
            }

            public void start() {
            }

            // Reads the bytes; the loader thread calls this.
            public void stop() {
                try {
                    InputStream in = url.openStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    try {
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0;)
                            bytes.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                    // The decode stores pixelSource, and the handle then exposes the same image.
                    if (setCustomPixels(bytes.toByteArray(), null, url))
                        image = pixelSource;
                } catch (IOException e) {
                    // A read failure clears pixelSource and stamps the change.
                    setCustomPixels(null, null, url);
                }
            }
        });
    }

    public void update(ShoutRenderer ctx) {
        if (pixelSource != null && pixelSource.textureMap != null) {
            // Pushed into the map on every update, so a change to the field reaches the map at the
            // next update.
            pixelSource.textureMap.perspectiveCorrect = perspectiveCorrectField.value;
        }
    }

    public int getHeight() {
        // Width and height are 0 while there is no source or no map.
        if (pixelSource == null) {
            return 0;
        }
        if (pixelSource.textureMap == null) {
            return 0;
        }
        return pixelSource.textureMap.height;
    }

    public int getWidth() {
        if (pixelSource == null) {
            return 0;
        }
        if (pixelSource.textureMap == null) {
            return 0;
        }
        return pixelSource.textureMap.width;
    }
}
