package sylalin.hanim;

import sylalin.core.FloatArrayField;
import sylalin.core.IntArrayField;
import sylalin.core.Node;
import sylalin.core.StringField;

/**
 * A Displacer applied to one or more Coordinate fields of geometry nodes that
 * are descendants of a Segment to deform the Segment.
 */
public class Displacer extends Node
{
  /**
   * Both lists start empty, so a new Displacer displaces no points until coordIndex and
   * displacements are filled in; an empty name means it is unnamed.
   */
  public final static int[] defaultCoordIndex = { };
  public final static float[] defaultDisplacements = { };
  public final static String defaultName = "";


  /**  A multiple-valued field that contains a list of indices for Coordinates to be displaced. */
  public final IntArrayField coordIndex = new IntArrayField(this, "coordIndex", 28, defaultCoordIndex);

  /**  A multiple-valued field that contains a list of n-tuples, where each tuple contains a vector 
       (in local coordinates) that is used to displace points in a Coordinate field. */
  public final FloatArrayField displacements = new FloatArrayField(this, "displacements", 13, defaultDisplacements);

  /**  The name of this Displacer. */
  public final StringField name = new StringField(this, "name", 0, defaultName);
}
