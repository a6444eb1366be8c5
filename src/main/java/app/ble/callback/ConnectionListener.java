/*
 * Callback reporting that a device has connected or disconnected.
 */
package app.ble.callback;

public interface ConnectionListener {
    void onConnectionChanged(String deviceId, boolean connected);
}
