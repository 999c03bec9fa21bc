package sylalin.core;

/**
 * An input from a device, handed to the DeviceObservers registered for its type.
 */
public class DeviceInput {
    /** The AWT modifier bits at the time of the input. */
    public int modifiers;
    /** The viewer clock's time of the input, in seconds. */
    public double timeStamp;
}
