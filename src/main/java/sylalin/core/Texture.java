/*
 * Base of image nodes: update refreshes the image once a frame, and S3DNR_IFS draws untextured
 * when width or height is 0.
 */
package sylalin.core;

import java.util.Vector;

/**
 * An image that maps can put on a surface.
 */
public abstract class Texture extends Node {
    /** The fields whose change means a new image; observers of the texture watch these. */
    public final Vector observedFields = new Vector();

    /**
     * Brings the image up to date for a frame.
     */
    public abstract void update(ShoutRenderer ctx);

    public abstract int getWidth();

    public abstract int getHeight();
}
