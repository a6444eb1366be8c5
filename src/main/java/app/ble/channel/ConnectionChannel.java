/*
 * Turns each connection change into a map event with the keys deviceId and connected. The event is
 * posted to the main thread and buffered with capacity 1 while Flutter is not listening.
 */
package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.callback.ConnectionListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ConnectionChannel extends BufferedEventChannel implements ConnectionListener {
    private final Handler mainHandler;

    public ConnectionChannel() {
        super(1);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onConnectionChanged(final String deviceId, final boolean connected) {
        // A null device id is rejected before anything is posted.
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                getEventSink().success(MapsKt.hashMapOf(TuplesKt.to("deviceId", deviceId), TuplesKt.to("connected", Boolean.valueOf(connected))));
            }
        });
    }
}
