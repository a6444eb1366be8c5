/*
 * Error with a fixed code, raised when Bluetooth is not available.
 */
package app.ble.model;

public final class BluetoothUnavailableException extends BluetoothException {
    public BluetoothUnavailableException() {
        super("10001", "Bluetooth not available.");
    }
}
