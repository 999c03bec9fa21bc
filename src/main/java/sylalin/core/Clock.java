/*
 * Reads wall-clock time from System.currentTimeMillis as fractional seconds with millisecond
 * resolution.
 */
package sylalin.core;

/**
 * The viewer's clock.
 */
public class Clock {
    /**
     * The time now, in seconds.
     */
    public double getAbsoluteTime() {
	return System.currentTimeMillis() / 1000.0;
    }
}
