/*
 * Lets code run around each frame, receiving the renderer and an opaque user object.
 */
package sylalin.core;

/**
 * Told before and after each frame that ShoutRenderer renders.
 */
public interface RenderObserver {
    void onPreRender(ShoutRenderer renderer, Object userData);

    void onPostRender(ShoutRenderer renderer, Object userData);
}
