/*
 * Starts one daemon ResourceLoaderThread per resource and keeps two counters, queued and done,
 * under its own lock; isLoading and getFractionLoaded are read from them, and its own listener
 * methods do nothing.
 */
package sylalin.core;

import java.net.URL;

/**
 * Loads the viewer's resources, each in a thread of its own, and counts how many are done.
 */
public class ResourceLoader implements ResourceListener {
    private int queued;
    private int done;

    /**
     * Starts loading the resource; a handle without a URL is not loaded.
     */
    public void enqueue(ResourceHandle handle) {
	if (handle.getUrl() == null)
	    return;
	synchronized (this) {
	    // Once every earlier load has finished, counting starts again from this one.
	    if (done == queued)
		queued = done = 0;
	    queued++;
	}
	final ResourceHandle h = handle;
	// done is counted in finally, so a load that throws still counts as finished and isLoading can
	// turn false.
	ResourceLoaderThread thread = new ResourceLoaderThread() {
	    public void run() {
		try {
		    super.run();
		} finally {
		    synchronized (ResourceLoader.this) {
			done++;
		    }
		}
	    }
	};
	thread.setDaemon(true);
	thread.beginLoad(h, this);
    }

    public synchronized boolean isLoading() {
	return done < queued;
    }

    /**
     * The share of the queued resources that are done, 1 when none is queued.
     */
    public synchronized float getFractionLoaded() {
	// E.g. 3 of 4 done gives 0.75.
	return queued == 0 ? 1 : (float) done / queued;
    }

    public void loadFinished(ResourceHandle handle, boolean ok) {
    }

    public void resourceLoaded(URL url, Object data) {
    }
}
