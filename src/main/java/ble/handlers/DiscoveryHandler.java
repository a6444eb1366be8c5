/*
 * Answers the Flutter scan calls: starting and stopping device discovery and listing the devices
 * found so far, all through the shared BleManager. Start reads its optional arguments, fills in
 * defaults and gets its reply later from DiscoveryResultCallback; stop and list reply at once. A
 * BluetoothException thrown while any of these runs becomes an error reply with its code and
 * message.
 */
package ble.handlers;

import app.ble.model.BleDevice;
import app.ble.model.BluetoothException;
import app.ble.scan.BleManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Use [BleManager] to discovery Bluetooth device when handling the request from dart.
 */
public final class DiscoveryHandler extends BleHandler {

    private final BleManager bleManager;

    public DiscoveryHandler(BleManager bleManager) {
        super(new String[]{"startBluetoothDevicesDiscovery", "stopBluetoothDevicesDiscovery", "getBluetoothDevices"});
        this.bleManager = bleManager;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String str = call.method;
        if (str == null) return;
        switch (str) {
            case "startBluetoothDevicesDiscovery":
                startDiscovery(call, result);
                break;
            case "stopBluetoothDevicesDiscovery":
                stopDiscovery(result);
                break;
            case "getBluetoothDevices":
                getDevices(result);
                break;
            default:
                break;
        }
    }

    /**
     * Start discovery with specific services.
     */
    private void startDiscovery(MethodCall call, MethodChannel.Result result) {
        // All four arguments are optional. services is passed on as given, which may be null; the
        // other three default to false, 0 and false when absent.
        List<String> services = call.argument("services");
        Boolean allowDuplicatesKey = call.argument("allowDuplicatesKey");
        // interval is read as an Integer and widened to the long the manager takes; e.g. 500 is
        // passed as 500L, and a missing value as 0.
        Integer interval = call.argument("interval");
        Boolean clearPreDiscoveredDevices = call.argument("clearPreDiscoveredDevices");
        try {
            bleManager.startDiscovery(services, allowDuplicatesKey != null && allowDuplicatesKey, interval != null ? interval : 0, clearPreDiscoveredDevices != null && clearPreDiscoveredDevices, new DiscoveryResultCallback(result));
        } catch (BluetoothException e) {
            // This catches only failures thrown while starting; failures reported later arrive
            // through the callback instead.
            result.error(e.getCode(), e.getMessage(), null);
        }

    }

    /**
     * Stop discovery forcibly.
     */
    private void stopDiscovery(MethodChannel.Result result) {
        try {
            bleManager.stopDiscovery();
            result.success(null);
        } catch (BluetoothException e) {
            result.error(e.getCode(), e.getMessage(), null);
        }
    }

    /**
     * Sends the list with all discovered devices.
     */
    private void getDevices(MethodChannel.Result result) {
        try {
            List<BleDevice> devices = bleManager.getDiscoveredDevices();
            // Each BleDevice is flattened by toMap into a String-to-String map, so the reply is a
            // list of maps; no devices gives an empty list.
            List<HashMap<String, String>> maps = new ArrayList<>(devices.size());
            for (BleDevice device : devices) {
                maps.add(device.toMap());
            }
            result.success(maps);
        } catch (BluetoothException exception) {
            result.error(exception.getCode(), exception.getMessage(), null);
        }
    }

    final class DiscoveryResultCallback implements Function1<Result<? extends Unit>, Unit> {

        final MethodChannel.Result result;

        DiscoveryResultCallback(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public Unit invoke(Result<? extends Unit> value) {
            handleResult(value);
            return Unit.INSTANCE;
        }

        /**
         * Unlike the adapter callback, a failure that is not a BluetoothException keeps the
         * throwable's message when there is one. It falls back to "Unknown error." only when the
         * error or its message is null, and the code is "10008" either way.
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
                String message = error != null ? error.getMessage() : null;
                result.error("10008", message != null ? message : "Unknown error.", null);
            }
        }
    }
}
