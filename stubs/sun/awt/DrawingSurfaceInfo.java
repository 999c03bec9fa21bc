/*
 * Stand-in, for compiling only, for the old JDK's Windows drawing-surface access (see
 * DrawingSurface).
 */
package sun.awt;

public interface DrawingSurfaceInfo {
    int lock();

    void unlock();

    DrawingSurface getSurface();
}
