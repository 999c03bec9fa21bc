package sylalin.hanim;

import sylalin.core.Coordinate;
import sylalin.core.FloatArrayField;
import sylalin.core.FloatField;
import sylalin.core.Group;
import sylalin.core.NodeArrayField;
import sylalin.core.NodeField;
import sylalin.core.StringField;

/**
 * A Segment node contains the 3D geometry and is attached to a Joint
 * node within a Humanoid.
 *
 * The Segment node is also a grouping node (similar to a Group
 * node) and can contain geometry nodes, lights, and so forth.
 */
public class Segment extends Group
{
  public final static float[] defaultBBoxCenter = { 0, 0, 0 };
  /**
   * As in Humanoid, -1 on each axis follows the VRML convention for an unspecified bounding box.
   */
  public final static float[] defaultBBoxSize = { -1, -1, -1 };
  public final static float[] defaultCenterOfMass = { 0, 0, 0 };
  /**
   * No Coordinate by default, so the Segment has no vertices of its own until coord is set.
   */
  public final static Coordinate defaultCoord = null;
  /**
   * An empty displacers list leaves the Segment's geometry undeformed.
   */
  public final static Displacer[] defaultDisplacers = { };
  public final static float defaultMass = 0;
  /**
   * Nine values hold the 3x3 moment of inertia matrix, all zero by default.
   */
  public final static float[] defaultMomentsOfInertia = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public final static String defaultName = "";


  /**  The center of the bounding box of the Segment. */
  public final FloatArrayField bboxCenter = new FloatArrayField(this, "bboxCenter", 12, defaultBBoxCenter);

  /**  The size of the bounding box of the Segment. */
  public final FloatArrayField bboxSize = new FloatArrayField(this, "bboxSize", 0, defaultBBoxSize);

  /**  Locates the centre of mass of the Segment. */
  public final FloatArrayField centerOfMass = new FloatArrayField(this, "centerOfMass", 12, defaultCenterOfMass);

  /**  The Coordinate node that represents the vertices of the Segment's geometry.*/
  public final NodeField coord = new NodeField(this, "coord", 8, defaultCoord);

  /**  A list of Displacer nodes. */
  public final NodeArrayField displacers = new NodeArrayField(this, "displacers", 0, defaultDisplacers);

  /**  Mass of the Segment object. */
  public final FloatField mass = new FloatField(this, "mass", 25, defaultMass);

  /**  This array describes the moment of inertia matrix of the Segment. */
  public final FloatArrayField momentsOfInertia = new FloatArrayField(this, "momentsOfInertia", 0, defaultMomentsOfInertia);

  /**  The name of this Segment.*/
  public final StringField name = new StringField(this, "name", 0, defaultName);
}
