/*
 * Stand-in, for compiling only, for the old JDK's Windows drawing surface (see DrawingSurface).
 */
package sun.awt;

public interface Win32DrawingSurface extends DrawingSurface {
    int getHDC();
}
