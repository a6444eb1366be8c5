/*
 * Error with a fixed code for a failed characteristic lookup; its message names the
 * characteristic, the service and the device ids, in that order.
 */
package app.ble.model;

import org.jetbrains.annotations.NotNull;

public final class CharacteristicNotFoundException extends BluetoothException {
    public CharacteristicNotFoundException(@NotNull String deviceId, @NotNull String serviceId, @NotNull String characteristicId) {
        super("10005", "No characteristic found with id " + characteristicId + " on service which id is " + serviceId + " and device which id is " + deviceId);
    }
}
