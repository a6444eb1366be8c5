package app.ble.channel;

import android.os.Handler;
import android.os.Looper;

import app.ble.scan.BleManager;

import e.t;

public final class BleStateChannel extends BufferedEventChannel {
    private final Handler mainHandler;

    public BleStateChannel(BleManager bleManager) {
        super(0, 1, null);
        e.y.b.f_2.e(bleManager, "manager");
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The manager's adapter-state callback emits each on/off change as a boolean event. Only
        // the newest one is buffered without a listener.
        bleManager.setAdapterStateListener(new e.y.a.b_2<Boolean, t>() {
            @Override
            public t c(Boolean bool) {
                notifyState(bool.booleanValue());
                return t.a;
            }

            public final void notifyState(final boolean bl) {
                // Posted because the sink must be used on the main thread.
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
