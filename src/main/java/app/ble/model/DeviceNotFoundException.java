/*
 * Error with a fixed code for an unknown device; the id is embedded in the message.
 */
package app.ble.model;

import org.jetbrains.annotations.NotNull;

public final class DeviceNotFoundException extends BluetoothException {
    public DeviceNotFoundException(@NotNull String deviceId) {
        super("10002", "No device found with id " + deviceId);
    }
}
