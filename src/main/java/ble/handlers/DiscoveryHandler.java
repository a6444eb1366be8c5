package ble.handlers;

import app.ble.model.BleDevice;
import app.ble.model.BluetoothException;
import app.ble.scan.BleManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Use [BleManager] to discovery Bluetooth device when handling the request from dart.
 */
public final class DiscoveryHandler extends BleHandler {

    private final BleManager bleManager;

    public DiscoveryHandler(BleManager bleManager) {
        // Calls are routed here only for these names, so onMethodCall must cover each of them.
        super(new String[]{"startBluetoothDevicesDiscovery", "stopBluetoothDevicesDiscovery", "getBluetoothDevices"});
        this.bleManager = bleManager;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String str = call.method;
        if (str != null) {
            int hashCode = str.hashCode();
            // The hash selects the candidate and equals confirms it. Keep the constants and
            // strings in step when renaming.
            if (hashCode != 323226175) {
                if (hashCode != 1484597701) {
                    if (hashCode == 1576663519 && str.equals("startBluetoothDevicesDiscovery")) {
                        startDiscovery(call, result);
                        return;
                    }
                } else if (str.equals("getBluetoothDevices")) {
                    getDevices(result);
                    return;
                }
            } else if (str.equals("stopBluetoothDevicesDiscovery")) {
                stopDiscovery(result);
                return;
            }
        }

    }

    /**
     * Start discovery with specific services.
     */
    private void startDiscovery(MethodCall call, MethodChannel.Result result) {
        // Also serves as the false default for allowDuplicatesKey before being reused for
        // clearPreDiscoveredDevices.
        Boolean clearValue = false;
        // Passed through as received. A missing "services" argument reaches the manager as null.
        List<String> services = call.argument("services");
        Boolean allowDuplicatesValue = call.argument("allowDuplicatesKey");
        if (allowDuplicatesValue == null) {
            allowDuplicatesValue = clearValue;
        }
        boolean allowDuplicatesKey = allowDuplicatesValue.booleanValue();
        Integer intervalValue = call.argument("interval");
        clearValue = call.argument("clearPreDiscoveredDevices");
        if (clearValue == null) {
            clearValue = false;
        }
        boolean clearPreDiscoveredDevices = clearValue.booleanValue();
        try {
            // Absent arguments default to false, 0 and false, and the interval is widened from int
            // to long. Unless the start throws, the reply comes later through the callback.
            bleManager.startDiscovery(services, allowDuplicatesKey, intervalValue != null ? intervalValue.intValue() : 0, clearPreDiscoveredDevices, new DiscoveryResultCallback(result));
        } catch (BluetoothException e) {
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
            // Presized to the device count. Each device becomes its toMap form, in list order.
            ArrayList array = new ArrayList(CollectionsKt.collectionSizeOrDefault(devices, 10));
            Iterator<BleDevice> iterator = devices.iterator();
            while (iterator.hasNext()) {
                array.add(iterator.next().toMap());
            }
            result.success(array);
        } catch (BluetoothException exception) {
            result.error(exception.getCode(), exception.getMessage(), null);
        }
    }

    final class DiscoveryResultCallback extends Lambda<Unit> implements Function1<Result<? extends Unit>, Unit> {

        final MethodChannel.Result result;

        DiscoveryResultCallback(MethodChannel.Result result) {
            super(1);
            this.result = result;
        }

        @Override
        public Unit invoke(Result<? extends Unit> value) {
            handleResult(value);
            return Unit.INSTANCE;
        }

        public final void handleResult(Object object) {
            if (ResultBridge.isSuccess(object)) {
                result.success(null);
                return;
            }
            MethodChannel.Result target;
            String code;
            String message;
            Throwable error = ResultBridge.exceptionOrNull(object);
            if (error instanceof BluetoothException) {
                target = result;
                code = ((BluetoothException) error).getCode();
                message = error.getMessage();
            } else {
                target = result;
                code = "10008";
                message = error != null ? error.getMessage() : null;
                if (message == null) {
                    message = "Unknown error.";
                }
            }
            target.error(code, message, null);
        }
    }
}
