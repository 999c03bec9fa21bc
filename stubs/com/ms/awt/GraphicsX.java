/*
 * Stand-in, for compiling only, for the Microsoft VM's com.ms.awt.GraphicsX, which the OpenGL
 * device asks for a device context on that VM alone.
 */
package com.ms.awt;

public abstract class GraphicsX {
    public abstract int gethdc();
}
