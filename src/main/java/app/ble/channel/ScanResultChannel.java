package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.callback.ScanListener;
import app.ble.model.BleDevice;
import app.ble.model.BluetoothException;
import app.ble.scan.BleManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ScanResultChannel extends BufferedEventChannel {
    private final Handler mainHandler;

    public ScanResultChannel(BleManager bleManager) {
        super(0, 1, null);
        this.mainHandler = new Handler(Looper.getMainLooper());
        Intrinsics.checkNotNullParameter(bleManager, "bleManager");
        // Scan callbacks are registered here. Each found batch replaces any batch still buffered,
        // because capacity is 1.
        bleManager.setScanListener(new ScanListener() {
            @Override
            public void onDevicesFound(final List<BleDevice> devices) {
                Intrinsics.checkNotNullParameter(devices, "devices");
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        BufferedEventSink eventSink = ScanResultChannel.this.getEventSink();
                        Iterable iterable = devices;
                        // Each device becomes its toMap form, so Flutter receives a list of string
                        // maps in scan order.
                        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        Iterator iterator = iterable.iterator();
                        while (iterator.hasNext()) {
                            arrayList.add(((BleDevice) iterator.next()).toMap());
                        }
                        eventSink.success((List) arrayList);
                    }
                });
            }

            @Override
            public void onError(final BluetoothException bluetoothException) {
                Intrinsics.checkNotNullParameter(bluetoothException, "e");
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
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
