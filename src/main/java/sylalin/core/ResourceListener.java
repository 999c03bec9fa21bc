package sylalin.core;

import java.net.URL;

/**
 * Told when a resource has been loaded.
 */
public interface ResourceListener {
    /**
     * Called first, when loading ended, with whether it gave a resource.
     */
    void loadFinished(ResourceHandle handle, boolean ok);

    /**
     * Called after loadFinished when loading gave a resource.
     */
    void resourceLoaded(URL url, Object data);
}
