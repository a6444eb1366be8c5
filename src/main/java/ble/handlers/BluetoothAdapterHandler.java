/*
 * Answers the three adapter calls from Flutter by passing them to the shared BleManager and
 * turning the outcome into a reply. Closing the adapter and reading its state reply at once, and a
 * BluetoothException becomes an error carrying its code. Opening replies later, through
 * AdapterResultCallback, when the manager reports a kotlin Result.
 */
package ble.handlers;

import app.ble.model.BluetoothAdapterState;
import app.ble.model.BluetoothException;
import app.ble.scan.BleManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Result;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/**
 * Use [BleManager] to manage bluetooth adapter when handling the request from dart.
 */
public final class BluetoothAdapterHandler extends BleHandler {

    private final BleManager bleManager;

    public BluetoothAdapterHandler(BleManager bleManager) {
        // These names must match the switch cases below, because the dispatcher routes by this
        // list and the switch ignores any other method.
        super(new String[]{"openBluetoothAdapter", "closeBluetoothAdapter", "getBluetoothAdapterState"});
        this.bleManager = bleManager;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String str = call.method;
        if (str == null) return;
        switch (str) {
            case "openBluetoothAdapter":
                openAdapter(result);
                break;
            case "closeBluetoothAdapter":
                closeAdapter(result);
                break;
            case "getBluetoothAdapterState":
                getAdapterState(result);
                break;
            default:
                break;
        }
    }

    /**
     * Open bluetooth adapter.
     */
    private void openAdapter(MethodChannel.Result result) {
        bleManager.openAdapter(new AdapterResultCallback(result));
    }

    /**
     * Get a [BluetoothAdapterState] which contains bluetooth adapter is available and discovering.
     */
    private void getAdapterState(MethodChannel.Result result) {
        try {
            BluetoothAdapterState state = bleManager.getAdapterState();
            // The reply is a map of two booleans, e.g. an adapter that is on and not scanning
            // gives {"available": true, "discovering": false}.
            result.success(MapsKt.mapOf(
                    TuplesKt.to("available", state.isAvailable()),
                    TuplesKt.to("discovering", state.isDiscovering())
            ));
        } catch (BluetoothException e) {
            String code = e.getCode();
            result.error(code, e.getMessage(), null);
        }
    }

    /**
     * Close bluetooth adapter.
     */
    private void closeAdapter(MethodChannel.Result result) {
        try {
            // Success is sent only after closeAdapter returns without throwing, so a failure
            // produces one error reply and no success reply.
            bleManager.closeAdapter();
            result.success(null);
        } catch (BluetoothException e) {
            String code = e.getCode();
            result.error(code, e.getMessage(), null);
        }
    }

    static final class AdapterResultCallback implements Function1<Result<? extends Unit>, Unit> {

        private final MethodChannel.Result result;

        AdapterResultCallback(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public Unit invoke(Result<? extends Unit> value) {
            handleResult(value);
            return Unit.INSTANCE;
        }

        /**
         * A successful result replies null. A failure carrying a BluetoothException replies with
         * that exception's code and message. Any other failure, including one where no throwable
         * can be pulled out, replies "10008" with a fixed message, and the throwable's own message
         * is dropped.
         */
        public final void handleResult(Object object) {
            if (ResultBridge.isSuccess(object)) {
                result.success(null);
                return;
            }

            Throwable error = ResultBridge.exceptionOrNull(object);
            if (error instanceof BluetoothException) {
                result.error(((BluetoothException) error).getCode(), error.getMessage(), null);
            } else {
                result.error("10008", "Unknown error.", null);
            }
        }
    }
}
