/*
 * Callbacks for a scan: batches of found devices, scan errors, and scan completion.
 */
package app.ble.callback;

import app.ble.model.BleDevice;
import app.ble.model.BluetoothException;

import java.util.List;

public interface ScanListener {
    void onDevicesFound(List<BleDevice> devices);

    void onError(BluetoothException bluetoothException);

    void onScanFinished();
}
