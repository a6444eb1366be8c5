/*
 * Error with a fixed code reporting that a device is not connected; the device id is embedded in
 * the message.
 */
package app.ble.model;

import org.jetbrains.annotations.NotNull;

public final class DeviceNotConnectedException extends BluetoothException {
    public DeviceNotConnectedException(@NotNull String deviceId) {
        super("10006", "the device which id is " + deviceId + " is unconnected.");
    }
}
