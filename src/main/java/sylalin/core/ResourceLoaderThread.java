/*
 * Loads a resource handle on its own thread and reports to a listener; run stops the handle and
 * passes its resource to onLoaded.
 */
package sylalin.core;

class ResourceLoaderThread extends Thread
{
	Object data;
	
	ResourceHandle resource;
	ResourceListener listener;
	
	public void beginLoad(ResourceHandle handle, ResourceListener listener)
	{
		resource = handle;
		this.listener = listener;
		
		// Without a URL the thread never starts and the listener is never called.
		if (resource.getUrl() != null)
		{
			super.start();
		}
	}
	
	/**
	 * Null data counts as a failure and clears the handle; otherwise the listener hears
	 * loadFinished before the data is stored, then resourceLoaded with the URL.
	 */
	void onLoaded(Object newData)
	{
		if (newData == null)
		{
			listener.loadFinished(resource, false);
			resource.setResource(null);
		}
		else
		{
			listener.loadFinished(resource, true);
			resource.setResource(newData);
			listener.resourceLoaded(resource.getUrl(), newData);
		}
	}
	
	public void run()
	{
		try
		{
			// An exception is printed and heard as a failed load.
			resource.stop();
			onLoaded(resource.getResource());
		}
		catch (Exception e)
		{
			System.out.println("Resource loading ERROR: " + e);
			e.printStackTrace();
			listener.loadFinished(resource, false);
		}
	}
}
