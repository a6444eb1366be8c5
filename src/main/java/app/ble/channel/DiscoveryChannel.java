/*
 * Turns each discovery change into a map event with the keys deviceId and discovered. The event is
 * posted to the main thread and buffered with capacity 1 while Flutter is not listening.
 */
package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.callback.DiscoveryListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class DiscoveryChannel extends BufferedEventChannel implements DiscoveryListener {
    private final Handler mainHandler;

    public DiscoveryChannel() {
        super(1);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDiscoveryChanged(final String deviceId, final boolean discovered) {
        // A null device id is rejected before anything is posted.
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                getEventSink().success(MapsKt.hashMapOf(TuplesKt.to("deviceId", deviceId), TuplesKt.to("discovered", Boolean.valueOf(discovered))));
            }
        });
    }
}
