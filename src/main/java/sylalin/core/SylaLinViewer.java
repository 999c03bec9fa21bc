package sylalin.core;

import java.awt.Component;

/**
 * What the nodes and renderers call on the viewer that shows them.
 */
public interface SylaLinViewer {
    Component getComponent();
}
