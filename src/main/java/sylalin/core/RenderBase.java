package sylalin.core;

import sylalin.core.awt.AbstractRenderer;

/**
 *  Base class for rendering scenegraph and sylalin elements. 
 *  {@link ShoutRenderer} provides access to all functionality.
 * 
 */

abstract class RenderBase {
  
  /** All renders communicate with scene via this reference */
  ShoutRenderer context = null;

  /** sylalin generic interface to graphics package */
  AbstractRenderer scene = null;

  /** Creates a renderer from its class name. */
  public static final RenderBase create(String className) {

    // Returns null when ObjectCache cannot create the class or it is not a RenderBase. The
    // exception is only printed, so callers must check for null.
    RenderBase rb = null;
    
    try {
      rb = (RenderBase)ObjectCache.newInstance(className);
    }
    catch (Exception e) {
      System.out.println(e);
    }
    
    return rb;
  }
  
  /* perform the render operation */
  public abstract void apply(Node node);

  /* return name */
  public abstract String getName();

  /* set context and take its device */
  public void setContext(ShoutRenderer vc) {
    context = vc;
    // vc must not be null. The device is read once here and kept in scene.
    scene   = context.getDevice();
  }
}
