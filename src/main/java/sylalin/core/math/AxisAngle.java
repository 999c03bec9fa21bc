/*
 * Holds a rotation as an axis direction and an angle.
 */
package sylalin.core.math;

public class AxisAngle {
    public double axisX;
    public double axisY;
    public double axisZ;
    public double angle;
}
