package sylalin.hanim;

import sylalin.core.StringField;
import sylalin.core.Transform;

/**
 * An H-Anim Site node is a point and orientation in space that is defined and named with
 * respect to a parent Segment.
 */
public class Site extends Transform
{
  /**
   * A Site adds only a name to Transform, and that name is empty until assigned.
   */
  public final static String defaultName = "";


  /**  The name of this Site.*/
  public final StringField name = new StringField(this, "name", 0, defaultName);
}
