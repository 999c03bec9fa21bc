/*
 * Holds one rotation segment: four control quaternions, start and end times, in/out weights, and
 * duration.
 */
package sylalin.core.math;

public class QuatSpline {
    public Quaternion2 startRotation;
    public Quaternion2 inRotation;
    public Quaternion2 outRotation;
    public Quaternion2 endRotation;
    public double startTime;
    public double endTime;
    public double weightIn;
    public double weightOut;
    public double duration;
}
