/*
 * A Bluetooth error with a fixed code and a message saying that location permission must be
 * granted first.
 */
package app.ble.model;

public final class LocationPermissionException extends BluetoothException {
    public LocationPermissionException() {
        super("10014", "Use bluetooth need grant location permission first.");
    }
}
