package sylalin.hanim;

import sylalin.core.FloatArrayField;
import sylalin.core.StringField;
import sylalin.core.Transform;

/**
 * A Joint acts as a parent grouping node for other Joint nodes; together
 * they define the articulation structure of the Humanoid.
 */
public class Joint extends Transform
{
  /**
   * Empty lower and upper limits mean that no rotation limits are given for any axis.
   */
  public final static float[] defaultLLimit = { };
  /**
   * An axis-angle rotation of zero about the Z axis, so the limits are not rotated by default.
   */
  public final static float[] defaultLimitOrientation = { 0, 0, 1, 0 };
  public final static String defaultName = "";
  /**
   * One coefficient per X, Y and Z axis, all zero by default.
   */
  public final static float[] defaultStiffness = { 0, 0, 0 };
  public final static float[] defaultULimit = { };


  /**  Specifies the lower limits for a Joint's rotations about the X, Y, and Z axes
       of the Joint's local coordinate system. */
  public final FloatArrayField llimit = new FloatArrayField(this, "llimit", 0, defaultLLimit);

  /**  Specifies the orientation of the rotational limits for this Joint. */
  public final FloatArrayField limitOrientation = new FloatArrayField(this, "limitOrientation", 32, defaultLimitOrientation);

  /**  The name of this Joint. */
  public final StringField name = new StringField(this, "name", 0, defaultName);

  /** Specifies the stiffness coefficients for the Joint's rotations about the X, Y, and Z axes
      of the Joint's local coordinate system. */
  public final FloatArrayField stiffness = new FloatArrayField(this, "stiffness", 30, defaultStiffness);

  /**  Specifies the upper limits for a Joint's rotations about the X, Y, and Z axes
       of the Joint's local coordinate system. */
  public final FloatArrayField ulimit = new FloatArrayField(this, "ulimit", 0, defaultULimit);
}
