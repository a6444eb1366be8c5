/*
 * Error with a fixed code whose message names the missing service id and the device on which it
 * was looked for.
 */
package app.ble.model;

import org.jetbrains.annotations.NotNull;

public final class ServiceNotFoundException extends BluetoothException {
    public ServiceNotFoundException(@NotNull String deviceId, @NotNull String serviceId) {
        super("10004", "No service found with id " + serviceId + " on the device which id is " + deviceId);
    }
}
