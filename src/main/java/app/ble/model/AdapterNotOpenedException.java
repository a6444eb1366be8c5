/*
 * Error with a fixed code, raised when the adapter has not been opened yet.
 */
package app.ble.model;

public final class AdapterNotOpenedException extends BluetoothException {
    public AdapterNotOpenedException() {
        super("10000", "You must call openBluetoothAdapter() first.");
    }
}
