/*
 * Registers a scan listener with the manager and relays its results to Flutter on the main thread.
 * Each batch of found devices becomes one event holding a list of string maps, and scan errors
 * become error events. Scan completion sends nothing. With capacity 1, only the latest event waits
 * while no listener is attached.
 */
package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.callback.ScanListener;
import app.ble.model.BleDevice;
import app.ble.model.BluetoothException;
import app.ble.scan.BleManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ScanResultChannel extends BufferedEventChannel {
    private final Handler mainHandler;

    public ScanResultChannel(BleManager bleManager) {
        super(1);
        // The handler is assigned before the listener is registered, because every callback posts
        // through it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        Intrinsics.checkNotNullParameter(bleManager, "bleManager");
        bleManager.setScanListener(new ScanListener() {
            @Override
            public void onDevicesFound(final List<BleDevice> devices) {
                Intrinsics.checkNotNullParameter(devices, "devices");
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The conversion runs on the main thread, and an empty batch still sends
                        // an empty list.
                        List<HashMap<String, String>> maps = new ArrayList<>(devices.size());
                        for (BleDevice device : devices) {
                            maps.add(device.toMap());
                        }
                        getEventSink().success(maps);
                    }
                });
            }

            @Override
            public void onError(final BluetoothException bluetoothException) {
                Intrinsics.checkNotNullParameter(bluetoothException, "e");
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Only the exception's code and message are forwarded, and the details are
                        // always null.
                        ScanResultChannel.this.getEventSink().error(bluetoothException.getCode(), bluetoothException.getMessage(), null);
                    }
                });
            }

            @Override
            public void onScanFinished() {
            }
        });
    }
}
