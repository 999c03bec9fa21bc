/*
 * Single-method contract for drawing a scene graph from its root node.
 */
package sylalin.core;

/**
 * Renders a scene graph.
 */
public interface Renderer {
    void render(Node root);
}
