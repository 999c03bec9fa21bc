/*
 * Holds one animation key: time, axis-angle rotation, position, and X/Y scale.
 */
package sylalin.core.math;

public class Keyframe {
    public double time;
    public AxisAngle rotation;
    public double positionX;
    public double positionY;
    public double positionZ;
    public double scaleX;
    public double scaleY;
}
