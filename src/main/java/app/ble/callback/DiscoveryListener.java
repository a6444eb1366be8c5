/*
 * Callback reporting that a device was discovered or is no longer discovered.
 */
package app.ble.callback;

public interface DiscoveryListener {
    void onDiscoveryChanged(String deviceId, boolean discovered);
}
