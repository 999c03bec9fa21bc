/*
 * Declares a search that is set up through the three setters and then run from a root, returning
 * node paths that start at that root.
 */
package sylalin.core;

/**
 * Finds nodes in a scene graph by node, DEF name or type; criteria left unset match anything.
 */
public interface Searcher {
    void setNode(Node node);

    void setDefName(String defName);

    void setType(String typeName);

    /**
     * The path from root to the first match, or null.
     */
    Node[] searchFirst(Node root);

    /**
     * The paths to every match, or null when there is none.
     */
    Node[][] searchAll(Node root);
}
