/*
 * Wraps one sound URL as a resource for the viewer's loader: start marks it active and enqueues
 * it, and stop builds an AudioClip chosen by the file extension. Files ending in .au go through
 * the hosting Applet, .wav through WavAudioClip, and other extensions through a class looked up by
 * name.
 */
package sylalin.sound;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

import sylalin.core.ResourceHandle;
import sylalin.core.SylaLinViewer;

public class ViewerSoundClip implements ResourceHandle {
	protected AudioClip clip = null;
	protected boolean active = false;
    private SylaLinViewer viewer;
    private URL url;

	  public Object getResource() { return this; }

	  public ViewerSoundClip(SylaLinViewer viewer, URL url) {
	    this.viewer = viewer;
		this.url = url;
	  }

	  public int getState() {
	    return STATE_FAILED;
	  }

	  public void start() {
	    active = true;

	    if (viewer != null)
	      viewer.getResourceLoader().enqueue(this);
	  }

	  public void stop() {
		String urlFile = getUrl().getFile();
		// For beep.WAV this gives "wav"; with no dot, lastIndexOf returns -1 and the whole path is
		// lowercased.
		String ext = urlFile.substring(urlFile.lastIndexOf('.') + 1).toLowerCase();

	    try {
	      if (ext.equals("au")) {
			  if ((viewer != null) && (viewer.getComponent() instanceof Applet)) { 
				  clip = ((Applet)viewer.getComponent()).getAudioClip(getUrl());
			  }
			  
			  return;
		  }
					
		  AudioClipBase loader;
		  if (ext.equals("wav")) {
			  loader = new WavAudioClip();
	  	  }
	      else { // load the clip class from the package named after the extension
			  // An extension such as "ogg" names sylalin.sound.ogg.AudioClip, which must be an
			  // AudioClipBase with a no-argument constructor.
			  loader = (AudioClipBase)
				  Class.forName("sylalin.sound."+ext+".AudioClip").newInstance();
	   	  }
			 
		  loader.load(getUrl());
		  clip = loader;
			      
	    }	catch (Exception e) {
	      // On any failure clip keeps its previous value.
	      e.printStackTrace();
	    }
	  }

	  public AudioClip getClip()
	  {
	    return clip;
	  }
	  
	  public URL getUrl() {
	    return url;
	  }

	  public void setResource(Object o) {
	    active = false;
	  }
}
