package sylalin.core.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.text.AttributedCharacterIterator;

import sylalin.core.awt.ogl.bridgeB3.OGLNativeBridge;

/**
 * Partial awt.Graphics implementation drawing through the native bridge.
 */
public final class OGLGraphics extends Graphics {
    /** native direct mode bridge. non-null if set */
    public OGLNativeBridge bridge;
    
    /** component. non-null if set */
    public Component component;
    
    /** translation fudge values. */
    public int originX, originY;
    
    /** clipping rectangle. non-null of set */
    private Rectangle clipRect;
    
    /** saved clipping rectangle */
    static Rectangle spareClip = null;
    
    /** our cached font */
    private Font font;
    
    /** our cached color */
    private Color color;
    
    /** bitmask of state flags (dirty, etc).
     * flags should only be modified inside a synchronized(lock) block.
     */
    private int stateFlags;
    
    /** there are commands waiting for a sync.  flush expected */
    private static final int FLUSH_PENDING = 0x01;
    
    /** we are waiting for sync. flush NOT expected */
    private static final int SYNC_REQUIRED = 0x02;
    
    /** the clip changed. */
    private static final int CLIP_CHANGED = 0x04;
    
    /** the clip empty.  if (CLIP_CHANGED) only; nothing will be drawn */
    private static final int CLIP_EMPTY = 0x08;
    
    /** the font changed.  call applyFont before next font cmd */
    private static final int FONT_CHANGED = 0x10;
    
    /** the color changed.  call applyColor before next color cmd */
    private static final int COLOR_CHANGED = 0x20;
    
    /** the clip is set.  We need to ensure the state
     * machine stays in clipping mode. */
    private static final int CLIP_SET = 0x40;
    
    /** the xor mode.  If set, we need to be in xor mode to do ops */
    private static final int XOR_MODE = 0x80;
    
    /** the lock.  All modifications to static tables _must_ occur with this
     * lock held.
     */
    private static Object lock = new Object();
    
    /**
     * Returns null when the clip is empty or none is set. The bounds are in the caller's
     * translated coordinates, without the origin offset applyClip added. A copy is returned so
     * callers cannot change clipRect.
     */
    public final Rectangle getClipBounds() {
        // bring pending state up to date
        if (!ensureState(SYNC_REQUIRED | CLIP_CHANGED)) {
            return null;
        }
        if (clipRect == null) {
            return null;
        }
        Rectangle ret = new Rectangle();
        
        ret.x = clipRect.x - originX;
        ret.y = clipRect.y - originY;
        ret.width = clipRect.width;
        ret.height = clipRect.height;
        
        return ret;
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            bridge.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
        }
    }
    
    public final void setXORMode(Color c1) {
        // make sure we're not mid change
        ensureState(COLOR_CHANGED);
        stateFlags |= XOR_MODE;
    }
    
    /**
     * Only the sync, font and color bits are settled here; CLIP_CHANGED is cleared only by
     * resetClip. Returns false whenever CLIP_EMPTY is set, whatever flags are passed.
     */
    private boolean ensureState(int flags) {
        int pending = stateFlags & flags;
        
        if (pending != 0) {
            
            if ((pending & SYNC_REQUIRED) != 0) {
                waitForSync();
            }
            
            if ((pending & FONT_CHANGED) != 0) {
                applyFont();
            }
            
            if ((pending & COLOR_CHANGED) != 0) {
                applyColor();
            }
        }
        
        // check if we're empty
        if ((stateFlags & CLIP_EMPTY) != 0) {
            return false;
        }
        
        return true;
    }
    
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
        }
    }
    
    public final void drawString(String str, int x, int y) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | FONT_CHANGED | COLOR_CHANGED)) {
            bridge.drawString(str, x + originX, y + originY);
        }
    }
    
    public final void drawString(AttributedCharacterIterator iterator, int x, int y) {
    }
    
    /**
     * Shrinks r in place to its overlap with the given box. Touching or disjoint boxes leave r
     * zero-sized and return false. For example, r=(0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
     */
    private boolean intersect(Rectangle r, int x1, int y1, int width, int height) {
        int x2 = Math.min(x1 + width, r.x + r.width);
        int y2 = Math.min(y1 + height, r.y + r.height);
        
        x1 = Math.max(x1, r.x);
        y1 = Math.max(y1, r.y);
        
        r.x = x1;
        r.y = y1;
        
        if (x1 >= x2 ||
                y1 >= y2) {
            r.width = r.height = 0;
            return false;
        }
        
        r.width = x2 - x1;
        r.height = y2 - y1;
        
        return true;
    }
    
    /**
     * applies the pending font state.
     *
     * this is invoked only inside the lock.
     */
    private void applyFont() {
        // remove the appropriate flag bits
        stateFlags &= ~FONT_CHANGED;
        stateFlags |= FLUSH_PENDING;
    }
    
    public final void fillOval(int x, int y, int width, int height) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
        }
    }
    
    public final void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            // check the array lengths
            if (nPoints < 0 ||
                    xPoints.length < nPoints ||
                    yPoints.length < nPoints) {
                throw new ArrayIndexOutOfBoundsException();
            }
            
        }
    }
    
    public final boolean drawImage(Image img, int x, int y, Color bkgnd,
            ImageObserver observer) {
        return true;
    }
    
    /**
     * extracts an image into a 3-byte/pixel buffer.
     */
    public final boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // Converts rows bottom first, so the buffer is vertically flipped. Alpha is dropped, e.g.
        // 0xFF102030 becomes bytes 0x10, 0x20, 0x30.
        boolean verbose = AbstractRenderer.verbose;
        int width = img.getWidth(observer);
        int height = img.getHeight(observer);
        int BPP = 3;
        // -1 while the image is still loading: nothing drawn yet
        if (width < 0 || height < 0) {
            return false;
        }
        
        
        int[] pixels = new int[width * height];
        
        // convert the image into an integer array.
        PixelGrabber pg =
                new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
        
        // An interrupted or aborted grab returns false; everything else returns true.
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixel!");
            return false;
        }
        
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            return false;
        }
        
        // convert to rgb
        byte[] rgb = new byte[width * height * BPP];
        int j = 0;
        int pixel = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        
        if (verbose) {
            for (int i = height - 1; i >= 0; i--) {
                for (int k = 0; k < width; k++) {
                    pixel = pixels[i * width + k];
                    r = (byte)((pixel >> 16) & 0xFF);
                    g = (byte)((pixel >> 8) & 0xFF);
                    b = (byte)(pixel & 0xFF);
                    
                    rgb[j++] = (byte)r;
                    rgb[j++] = (byte)g;
                    rgb[j++] = (byte)b;
                }
            }
        } else {
            for (int i = height - 1; i >= 0; i--) {
                for (int k = 0; k < width; k++) {
                    pixel = pixels[i * width + k];
                    r = (byte)((pixel >> 16) & 0xFF);
                    g = (byte)((pixel >> 8) & 0xFF);
                    b = (byte)(pixel & 0xFF);
                    
                    rgb[j++] = (byte)r;
                    rgb[j++] = (byte)g;
                    rgb[j++] = (byte)b;
                }
            }
        }
        
        return true;
    }
    
    public final boolean drawImage(Image img, int x, int y, int width, int height,
            Color bkgnd, ImageObserver observer) {
        return true;
    }
    
    /**
     * applies the pending color state.
     *
     * this is invoked only inside the lock.
     */
    private void applyColor() {
        // tell the bridge about the color
        bridge.setPenColor(color.getRGB());
        
        // remove the appropriate flag bits
        stateFlags &= ~COLOR_CHANGED;
    }
    
    public final boolean drawImage(Image img, int x, int y, int width, int height,
            ImageObserver observer) {
        if ((width == 0) || (height == 0)) {
            return true;
        }
        
        if (img == null) {
            // everything seems to be a success...
            return true;
        }
        
        
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            // return success, no error
            return true;
        } else {
            // couldn't do anything, but not an error
            return true;
        }
    }
    
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bkgnd,
            ImageObserver observer) {
        return true;
    }
    
    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return true;
    }
    
    /**
     * spareClip is static and shared, so it is taken and cleared under the lock. Here the origin
     * is added to the rectangle, so clips live in translated coordinates.
     */
    private void applyClip(int x, int y, int width, int height) {
        synchronized (lock) {
            // this forces the clip to be set, as well as saying the clip
            // needs to be updated.
            stateFlags |= (CLIP_SET | CLIP_CHANGED);
            
            // translate the rectangle.
            x += originX;
            y += originY;
            
            // With no clip yet, the rectangle is taken as is. The self-intersection below runs
            // only in verbose mode, where a zero or negative size sets CLIP_EMPTY.
            if (clipRect == null) {
                // grab the spare.  if this is null, we'll have
                // to allocate a new one.
                clipRect = spareClip;
                spareClip = null;
                
                if (clipRect == null) {
                    clipRect = new Rectangle();
                }
                
                // set the new clip values
                clipRect.x = x;
                clipRect.y = y;
                clipRect.width = width;
                clipRect.height = height;
                
                // calling this would be a waste of time.  the clip
                // is already the correct size.
                if (!AbstractRenderer.verbose) {
                    return;
                }
            }
            
            // intersect to see if the clip is clipped away completely.
            if (!intersect(clipRect, x, y, width, height)) {
                // yep, it is.  don't do anything.
                stateFlags |= CLIP_EMPTY;
            }
        }
    }
    
    public final Font getFont() {
        // make sure we have a font
        ensureState(FONT_CHANGED);
        
        return font;
    }
    
    public final Shape getClip() {
        return getClipBounds();
    }
    
    /**
     * The old clip is reset first, so this replaces the clip rather than intersecting with it.
     */
    public final void setClip(int x, int y, int width, int height) {
        // immediately turf any old clip.
        resetClip();
        
        applyClip(x, y, width, height);
    }
    
    /**
     * CLIP_SET is raised before the reset and stays set even for null, which leaves no clip. Only
     * Rectangle is accepted; any other shape throws NullPointerException.
     */
    public final void setClip(Shape shape) {
        // if we are getting unsetClipped, capture this fact.
        stateFlags |= CLIP_SET;
        
        // clear the clip
        resetClip();
        
        if (shape == null) {
            // someone just cleared the clip.  leave it cleared.
            return;
        }
        
        if (shape instanceof Rectangle) {
            Rectangle r = (Rectangle)shape;
            
            setClip(r.x, r.y, r.width, r.height);
        } else
            throw new NullPointerException("setClip(Shape) only supports Rectangle objects");
    }
    
    /**
     * A null color is ignored and the previous color stays.
     */
    public final void setColor(Color c) {
        if (c != null) {
            color = c;
            
            stateFlags |= COLOR_CHANGED;
        }
    }
    
    /**
     * SYNC_REQUIRED is cleared under the lock. The loop repeats only if another thread set the
     * flag again between passes.
     */
    private void waitForSync() {
        /*
         * clear the sync flag under the lock, looping while it was set.
         */
        boolean needsSync = false;
        
        do {
            synchronized (lock) {
                needsSync = ((stateFlags & SYNC_REQUIRED) == SYNC_REQUIRED);
                stateFlags = stateFlags & ~SYNC_REQUIRED;
            }
        } while (needsSync);
    }
    
    public final void setPaintMode() {
        ensureState(COLOR_CHANGED);
        
        // clear the xor mode
        stateFlags = stateFlags & ~XOR_MODE;
    }
    
    public final void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            // check the array lengths
            if (nPoints < 0 ||
                    xPoints.length < nPoints ||
                    yPoints.length < nPoints) {
                throw new ArrayIndexOutOfBoundsException();
            }
            
        }
    }
    
    /**
     * Intersects with the current clip, unlike setClip, then settles pending sync state.
     */
    public final void clipRect(int x, int y, int width, int height) {
        applyClip(x, y, width, height);
        
        // make sure we don't have a null clip or something
        ensureState(SYNC_REQUIRED | CLIP_CHANGED);
    }
    
    public final void fillRect(int x, int y, int width, int height) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            // Width and height are passed untranslated; only the corner gets the origin.
            bridge.drawRect(x + originX, y + originY, width, height, 1);
        }
    }
    
    public final void drawOval(int x, int y, int width, int height) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
        }
    }
    
    /**
     * Accumulates. This affects later drawing and clips, but not a clip already applied.
     */
    public final void translate(int x, int y) {
        originX += x;
        originY += y;
    }
    
    /**
     * constructor.
     */
    public OGLGraphics(OGLNativeBridge p, Component c, int x, int y, int width,
            int height) {
        // c must be non-null. Color starts as the component's background and the font as its font,
        // both pending until first use.
        bridge = p;
        component = c;
        originX = 0;
        originY = 0;
        clipRect = null;
        stateFlags = 0;
        color = null;
        
        // give color and font sane values
        setColor(c.getBackground());
        setFont(c.getFont());
    }
    
    /*
     * copy constructor, used by create().
     */
    public OGLGraphics(OGLGraphics g) {
        // we do _not_ copy the stateFlags as a whole.
        stateFlags = 0;
        
        // Only XOR mode is inherited. Dirty, sync and clip flags start clear for the copy.
        this.stateFlags |= (g.stateFlags & XOR_MODE);
        
        // copy out all our values.
        this.bridge = g.bridge;
        this.component = g.component;
        this.originX = 0;
        this.originY = 0;
        
        // translate by the originX & originY
        this.translate(g.originX, g.originY);
        
        clipRect = null;
        
        // Reading g's bounds may wait for g's sync. An empty clip in g comes back null and leaves
        // this copy unclipped.
        if ((g.stateFlags & CLIP_SET) == CLIP_SET) {
            // g has a previously set clip.  Set our clip to it.
            setClip(g.getClipBounds());
        }
        
        color = null;
        // If g has no color, this copy's color stays null.
        setColor(g.color);
        setFont(g.getFont());
    }
    
    public final Graphics create() {
        return new OGLGraphics(this);
    }
    
    public final Color getColor() {
        return color;
    }
    
    /**
     * Returns null without a component. Font metrics come from the component's toolkit.
     */
    public final FontMetrics getFontMetrics() {
        if (component == null) {
            return null;
        }
        
        // make sure we have a font
        ensureState(FONT_CHANGED);
        
        return component.getToolkit().getFontMetrics(this.font);
    }
    
    /**
     * Compares references, so an equal but distinct Font still marks the font as changed.
     */
    public final void setFont(Font f) {
        if (this.font != f) {
            this.font = f;
            
            stateFlags |= FONT_CHANGED;
        }
    }
    
    public final FontMetrics getFontMetrics(Font f) {
        if (component == null) {
            return null;
        }
        
        // make sure we have a font
        ensureState(FONT_CHANGED);
        
        return component.getToolkit().getFontMetrics(f);
    }
    
    private void resetClip() {
        stateFlags &= ~CLIP_CHANGED;
        stateFlags &= ~CLIP_EMPTY;
        clipRect = null;
    }
    
    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
        }
    }
    
    public final void clearRect(int x, int y, int width, int height) {
        Color bgCol = null;
        
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            // Falls back to lightGray when the component has no background, and to white when
            // there is no component.
            if (component != null) {
                bgCol = component.getBackground();
                
                if (bgCol == null) {
                    bgCol = Color.lightGray;
                }
            } else {
                bgCol = Color.white;
            }
            
            
        }
    }
    
    public final void copyArea(int x, int y, int w, int h, int dx, int dy) {
    }
    
    /**
     * Only marks a flush as pending; nothing is released here.
     */
    public final void dispose() {
        synchronized (lock) {
            markDirty(FLUSH_PENDING);
        }
    }
    
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
        }
    }
    
    /**
     * Throws when nPoints is negative or either array is shorter than nPoints. The check runs only
     * when the clip is not empty.
     */
    public final void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
            // check the array lengths
            if (nPoints < 0 ||
                    xPoints.length < nPoints ||
                    yPoints.length < nPoints) {
                throw new ArrayIndexOutOfBoundsException();
            }
            
        }
    }
    
    /**
     * Public entry for other threads to raise state bits; always ORs under the lock.
     */
    public void markDirty(int status) {
        synchronized (lock) {
            this.stateFlags |= status;
        }
    }
    
    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (ensureState(SYNC_REQUIRED | CLIP_CHANGED | COLOR_CHANGED)) {
        }
    }
}
