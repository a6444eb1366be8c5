/*
 * Callback for a new value of one characteristic on one device.
 */
package app.ble.callback;

public interface CharacteristicListener {
    void onValueChanged(String deviceId, String serviceId, String characteristicId, byte[] value);
}
