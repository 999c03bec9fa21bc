package sylalin.core;

import java.net.URL;

public interface ResourceHandle {
    
    /** Resource is new, still waiting. */ 
    public static final int STATE_NEW = 0;
    
    /** Resource is being read. */ 
    public static final int STATE_LOADING = 1;
    
    /** Resource is finished. */ 
    public static final int STATE_READY = 2;
    
    /** Resource missing or otherwise corrupt. */ 
    public static final int STATE_FAILED = 3;
    
    
    /**
     * Returns one of the STATE_ constants above.
     */
    public int getState();
    
    public Object getResource();
    
    public void setResource(Object object);
    
    public URL getUrl();
    
    public void start();
    
    public void stop();
}
