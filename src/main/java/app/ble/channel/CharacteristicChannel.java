package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.callback.CharacteristicListener;

import e.p;
import e.v.w;

public final class CharacteristicChannel extends BufferedEventChannel implements CharacteristicListener {
    private final Handler mainHandler;

    public CharacteristicChannel() {
        // A mask of 1 selects the default capacity of 1, so only the newest value waits for a
        // listener.
        super(0, 1, null);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onValueChanged(final String deviceId, final String serviceId, final String characteristicId, final byte[] data) {
        e.y.b.f_2.e(deviceId, "deviceId");
        e.y.b.f_2.e(serviceId, "serviceId");
        e.y.b.f_2.e(characteristicId, "characteristicId");
        e.y.b.f_2.e(data, "value");
        // Flutter event sinks must be used on the platform main thread. Callbacks may arrive from
        // Bluetooth threads, so emission is posted.
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                getEventSink().success(w.d(p.a("deviceId", deviceId), p.a("serviceUuid", serviceId), p.a("characteristicUuid", characteristicId), p.a("value", data)));
            }
        });
    }
}
