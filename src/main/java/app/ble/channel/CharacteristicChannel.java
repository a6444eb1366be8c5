/*
 * Receives characteristic value changes and sends each one to Flutter as a single map event, built
 * and delivered on the main thread.
 */
package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.callback.CharacteristicListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class CharacteristicChannel extends BufferedEventChannel implements CharacteristicListener {
    private final Handler mainHandler;

    public CharacteristicChannel() {
        // Capacity 1, so only the newest value waits for a listener.
        super(1);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onValueChanged(final String deviceId, final String serviceId, final String characteristicId, final byte[] data) {
        // All four arguments must be non-null, and a null is rejected here before anything is
        // posted.
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(serviceId, "serviceId");
        Intrinsics.checkNotNullParameter(characteristicId, "characteristicId");
        Intrinsics.checkNotNullParameter(data, "value");
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The keys are deviceId, serviceUuid, characteristicUuid and value, and the value
                // stays a byte array inside the map.
                getEventSink().success(MapsKt.hashMapOf(TuplesKt.to("deviceId", deviceId), TuplesKt.to("serviceUuid", serviceId), TuplesKt.to("characteristicUuid", characteristicId), TuplesKt.to("value", data)));
            }
        });
    }
}
