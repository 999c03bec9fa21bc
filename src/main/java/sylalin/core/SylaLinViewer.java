/*
 * Declares the shared services a viewer gives its nodes and renderers: renderer, scene root,
 * clock, texture cache, resource loader and input listener.
 */
package sylalin.core;

import java.awt.Component;

/**
 * What the nodes and renderers call on the viewer that shows them.
 */
public interface SylaLinViewer {
    /**
     * The applet that holds the viewer: ShoutRenderer reads its parameters.
     */
    Component getComponent();

    /**
     * In SylaLinCanvas this is null until the component has been added to a parent.
     */
    ShoutRenderer getRenderer();

    /**
     * The root of the scene the viewer renders.
     */
    Transform getScene();

    Clock getClock();

    /**
     * The decoded images by URL.
     */
    java.util.Hashtable getTextureCache();

    ResourceLoader getResourceLoader();

    DeviceListener getDeviceListener();
}
