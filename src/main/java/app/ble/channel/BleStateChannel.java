/*
 * Forwards the manager's discovery start and stop callbacks to Flutter as boolean events. Each
 * callback posts to the main thread before it reaches the buffered sink.
 */
package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.scan.BleManager;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class BleStateChannel extends BufferedEventChannel {
    private final Handler mainHandler;

    public BleStateChannel(BleManager bleManager) {
        super(1);
        Intrinsics.checkNotNullParameter(bleManager, "manager");
        // The handler is created before the listener is registered, because every callback posts
        // through it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The manager's discovery-state callback emits each start/stop as a boolean event. Only
        // the newest one is buffered without a listener.
        bleManager.setDiscoveryStateListener(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean bool) {
                // Kotlin function types must return Unit, so invoke unboxes the flag, hands it to
                // notifyState and then returns Unit.INSTANCE.
                notifyState(bool.booleanValue());
                return Unit.INSTANCE;
            }

            public final void notifyState(final boolean bl) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        getEventSink().success(bl);
                    }
                });
            }
        });
    }
}
