package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import app.ble.scan.BleManager;

import kotlin.jvm.internal.Intrinsics;

public final class BleEnabledChannel extends BufferedEventChannel {

    private final Handler mainHandler;

    public BleEnabledChannel(BleManager bleManager) {
        super(1);
        Intrinsics.checkNotNullParameter(bleManager, "bleManager");
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Each adapter on/off change becomes a single boolean event. With capacity 1, a listener
        // attaching later still receives the latest result.
        bleManager.addAdapterStateListener(new Consumer<Boolean>() {
            @Override
            public final void accept(final Boolean enabled) {
                // Delivery is moved to the main thread before touching the sink.
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        getEventSink().success(enabled);
                    }
                });
            }
        });
    }
}
