package sylalin.core;

/**
 * Told of device inputs of the type it registered for.
 */
public interface DeviceObserver {
    /**
     * @return true when the input is consumed and later observers are not told of it.
     */
    boolean onDeviceInput(DeviceInput input, Object data);
}
