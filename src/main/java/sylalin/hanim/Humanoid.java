package sylalin.hanim;

import sylalin.core.Field;
import sylalin.core.FieldObserver;
import sylalin.core.FloatArrayField;
import sylalin.core.Node;
import sylalin.core.NodeArrayField;
import sylalin.core.StringArrayField;
import sylalin.core.StringField;
import sylalin.core.Transform;
import sylalin.core.Viewpoint;

/**
 * A Humanoid node is used to store human-readable human data,
 * Joint nodes, and Segment nodes. Its children are made up of the
 * humanoidBody nodes followed by the viewpoints.
 */
public class Humanoid extends Transform implements FieldObserver
{
  public final static float[] defaultBBoxCenter = { 0, 0, 0 };
  /**
   * A size of -1 on each axis follows the VRML convention for an unspecified bounding box.
   */
  public final static float[] defaultBBoxSize = { -1, -1, -1 };
  public final static Joint[] defaultHumanoidBody = { };
  public final static String[] defaultInfo = { };
  public final static Joint[] defaultJoints = { };
  public final static String defaultName = "";
  public final static Segment[] defaultSegments = { };
  public final static Site[] defaultSites = { };
  public final static String defaultVersion = "1.1";
  public final static Viewpoint[] defaultViewpoints = { };


  /**  The center of the bounding box of the entire model. */
  public final FloatArrayField bboxCenter = new FloatArrayField(this, "bboxCenter", 12, defaultBBoxCenter);

  /**  The size of the bounding box of the entire model. */
  public final FloatArrayField bboxSize = new FloatArrayField(this, "bboxSize", 0, defaultBBoxSize);

  /**  The Joints that are the roots of the hierarchy that makes up the Humanoid object.*/
  public final NodeArrayField humanoidBody = new NodeArrayField(this, "humanoidBody", 0, defaultHumanoidBody);

  /**  Meta information associated with this Humanoid. */
  public final StringArrayField info = new StringArrayField(this, "info", 0, defaultInfo);

  /**  The Joints in the Humanoid.*/
  public final NodeArrayField joints = new NodeArrayField(this, "joints", 0, defaultJoints);

  /**  A name for this Humanoid.*/
  public final StringField name = new StringField(this, "name", 0, defaultName);

  /**  Segments in this Humanoid. */
  public final NodeArrayField segments = new NodeArrayField(this, "segments", 0, defaultSegments);

  /**  Sites in this Humanoid. */
  public final NodeArrayField sites = new NodeArrayField(this, "sites", 0, defaultSites);

  /**  The version or level of this H-Anim Humanoid specification to which this definition conforms to. */
  public final StringField version = new StringField(this, "version", 0, defaultVersion);

  /**  The Viewpoints contained in the Humanoid. */
  public final NodeArrayField viewpoints = new NodeArrayField(this, "viewpoints", 0, defaultViewpoints);


  /**
   * Observes only the two lists that make up children, then builds children once so that the
   * defaults are reflected before any change arrives.
   */
  public Humanoid() {
    humanoidBody.addFieldObserver(this, null);
    viewpoints.addFieldObserver(this, null);
    updateChildren();
  }

  @Override
  public void onFieldChange(Field field, Object value) {
    // A change to either list rebuilds children; every other field keeps the inherited Transform
    // handling.
    if (field == humanoidBody || field == viewpoints) {
      updateChildren();
    } else {
      super.onFieldChange(field, value);
    }
  }

  /**
   * Rebuilds children from scratch as the humanoidBody entries followed by the viewpoints. Two
   * body Joints and one Viewpoint give three children, with the Viewpoint at index 2. Any child
   * set directly on children is replaced at the next rebuild.
   */
  private void updateChildren() {
    Node[] allChildren = new Node[humanoidBody.getValue().length + viewpoints.getValue().length];
    System.arraycopy(humanoidBody.getValue(), 0, allChildren, 0, humanoidBody.getValue().length);
    System.arraycopy(viewpoints.getValue(), 0, allChildren, humanoidBody.getValue().length, viewpoints.getValue().length);
    children.setValue(allChildren);
  }
}
