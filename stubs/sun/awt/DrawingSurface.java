/*
 * Stand-in, for compiling only, for the old JDK's Windows drawing-surface access, which the
 * OpenGL device uses on Windows alone.
 */
package sun.awt;

public interface DrawingSurface {
    DrawingSurfaceInfo getDrawingSurfaceInfo();
}
