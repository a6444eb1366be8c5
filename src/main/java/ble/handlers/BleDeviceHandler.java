/*
 * Answers the Flutter method calls that work on one BLE device: connecting and disconnecting,
 * listing services and characteristics, writing a characteristic, switching its notifications and
 * reading signal strength. Each branch checks its own arguments and throws a BluetoothException
 * with code "10013" when one is missing; the catch at the end turns that into an error reply. The
 * work is handed to the shared BleManager and to the GattConnection it returns for the id. Replies
 * that come from asynchronous callbacks (connect, notify, RSSI) are posted to the main looper
 * before answering Flutter.
 */
package ble.handlers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import app.ble.model.BluetoothException;
import app.ble.model.GattConnection;
import app.ble.model.GattPayloadsKt;
import app.ble.scan.BleManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Use to manage connection, characteristics when handling the request from dart.
 */
public final class BleDeviceHandler extends BleHandler {

    /**
     * The same manager instance the dispatcher also gives to the adapter and discovery handlers.
     */
    private final BleManager bleManager;
    /**
     * Holds the application context, which lives as long as the process, so passing it to
     * connectDevice cannot keep an Activity alive.
     */
    private final Context applicationContext;
    /**
     * Main-thread handler: the callback classes post their replies through it, so Flutter is
     * answered on the main thread whichever thread the callback fires on.
     */
    private final Handler mainHandler;

    public BleDeviceHandler(Context context, BleManager bleManager) {
        // These names are what canHandle matches against; a method added to the switch below must
        // also be listed here, or the dispatcher never routes it to this handler.
        super(new String[]{
                "createBleConnection",
                "closeBleConnection",
                "getBleDeviceServices",
                "getBleDeviceCharacteristics",
                "notifyBleCharacteristicValueChange",
                "writeBleCharacteristicValue",
                "getBluetoothDeviceRssi"
        });
        this.bleManager = bleManager;
        mainHandler = new Handler(Looper.getMainLooper());
        this.applicationContext = context.getApplicationContext();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            // All seven methods need deviceId, so it is read and checked once before the switch; a
            // call without it fails with "10013" whichever method it names.
            String deviceId = call.argument("deviceId");
            if (deviceId == null) {
                throw new BluetoothException("10013", "deviceId" + " can't be null.");
            }

            String str = call.method;
            if (str == null) return;
            switch (str) {
                // 连接 Bluetooth 低功耗设备
                case "createBleConnection": {
                    connect(deviceId, result);
                    break;
                }
                // 断开与低功耗蓝牙设备的连接
                case "closeBleConnection": {
                    disconnect(deviceId, result);
                    break;
                }
                // 获取蓝牙低功耗设备所有 service（服务）
                case "getBleDeviceServices": {
                    getServices(deviceId, result);
                    break;
                }
                // 获取蓝牙低功耗设备某个服务中所有特征值(characteristic)
                case "getBleDeviceCharacteristics": {
                    String serviceUuid = call.argument("serviceUuid");
                    if (serviceUuid == null) {
                        throw new BluetoothException("10013", "serviceUuid" + " can't be null.");
                    } else {
                        getCharacteristics(deviceId, serviceUuid, result);
                    }
                    break;
                }
                // 向低功耗蓝牙设备特征值中写入二进制数据
                case "writeBleCharacteristicValue": {
                    String serviceUuid = call.argument("serviceUuid");
                    if (serviceUuid == null) {
                        throw new BluetoothException("10013", "serviceUuid" + " can't be null.");
                    }

                    String characteristicUuid = call.argument("characteristicUuid");
                    if (characteristicUuid == null) {
                        throw new BluetoothException("10013", "characteristicUuid" + " can't be null.");
                    }

                    // The value is read as byte[], the type Flutter's standard codec uses for a
                    // Dart Uint8List.
                    byte[] bytes = call.argument("value");
                    if (bytes == null) {
                        throw new BluetoothException("10013", "value" + " can't be null.");
                    }

                    writeCharacteristic(deviceId, serviceUuid, characteristicUuid, bytes, result);
                    break;
                }
                // 启用或关闭低功耗蓝牙设备特征值变化时的 notify 功能，订阅特征值。
                case "notifyBleCharacteristicValueChange": {
                    String serviceUuid = call.argument("serviceUuid");
                    if (serviceUuid == null) {
                        throw new BluetoothException("10013", "serviceUuid" + " can't be null.");
                    }

                    String characteristicUuid = call.argument("characteristicUuid");
                    if (characteristicUuid == null) {
                        throw new BluetoothException("10013", "characteristicUuid" + " can't be null.");
                    }

                    // enabled is optional, and a missing value turns notifications off; for
                    // example, a call carrying only the two uuids disables them.
                    Boolean argument = call.argument("enabled");
                    if (argument == null) {
                        argument = false;
                    }
                    notifyCharacteristic(deviceId, serviceUuid, characteristicUuid, argument, result);
                    break;
                }
                // 获取设备信号强度
                case "getBluetoothDeviceRssi": {
                    getRssi(deviceId, result);
                    break;
                }
                default:
                    break;
            }

        } catch (BluetoothException e) {
            // Only BluetoothException is caught here; its code and message become the Flutter
            // error code and message, and other exceptions leave this method uncaught.
            result.error(e.getCode(), e.getMessage(), null);
        }
    }

    /**
     * Connect device by device id.
     */
    private void connect(String deviceId, MethodChannel.Result result) {
        // Returns at once; the reply is sent later by ConnectCallback, when the manager reports a
        // result code.
        bleManager.connectDevice(applicationContext, deviceId, new ConnectCallback(result));
    }

    /**
     * Wraps one pending Flutter result so that the manager's later Integer callback answers the
     * call that started the connect.
     */
    final class ConnectCallback implements Function1<Integer, Unit> {

        final MethodChannel.Result result;

        ConnectCallback(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public Unit invoke(Integer resultCode) {
            handleConnectResult(resultCode.intValue());
            return Unit.INSTANCE;
        }

        public final void handleConnectResult(final int resultCode) {
            // Code 0 means connected and replies null; any other code becomes error "10003" with
            // the code appended, e.g. a code of 8 gives "connect device failed: 8".
            if (resultCode == 0) {
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        result.success(null);
                    }
                });
            } else {
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        result.error("10003", "connect device failed: " + resultCode, null);
                    }
                });
            }
        }
    }


    /**
     * Disconnect the device by device id.
     *
     * @param deviceId The device id
     */
    private void disconnect(String deviceId, MethodChannel.Result result) {
        // Replies success as soon as the manager has been asked to disconnect, without waiting for
        // the link to drop.
        bleManager.disconnectDevice(deviceId);
        result.success(null);
    }

    /**
     * Get services by device id.
     */
    private void getServices(String deviceId, MethodChannel.Result result) {
        // Each BluetoothGattService is turned into a map by serviceToPayload, because a platform
        // channel carries lists and maps but not Android objects; an empty service list gives an
        // empty reply.
        List<BluetoothGattService> services = bleManager.getDevice(deviceId).getServices();
        List<Map<String, ?>> array = new ArrayList<>(services.size());

        for (BluetoothGattService service : services) {
            array.add(GattPayloadsKt.serviceToPayload(service));
        }

        result.success(array);
    }

    /**
     * Get characteristics by service uuid and device id.
     */
    private void getCharacteristics(String deviceId, String serviceUuid, MethodChannel.Result result) {
        // Works like getServices, but only for the service whose uuid was passed; each
        // characteristic becomes a map through characteristicToPayload.
        List<BluetoothGattCharacteristic> characteristics = bleManager.getDevice(deviceId).getCharacteristics(serviceUuid);
        List<Map<String, ?>> array = new ArrayList<>(characteristics.size());

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            array.add(GattPayloadsKt.characteristicToPayload(characteristic));
        }

        result.success(array);
    }

    /**
     * Get deice rssi.
     */
    private void getRssi(String deviceId, MethodChannel.Result result) {
        bleManager.getDevice(deviceId).readRemoteRssi(new RssiCallback(result));
    }

    /**
     * Write byte array to target characteristic by service uuid, characteristic uuid and device id.
     */
    private void writeCharacteristic(String deviceId, String serviceUuid, String characteristicUuid, byte[] value, final MethodChannel.Result result) {
        GattConnection device = bleManager.getDevice(deviceId);
        // The write callback replies with the Boolean it receives, so a failed write reaches Dart
        // as a success reply carrying false, not as an error.
        Consumer<Boolean> characteristicProcessCallback = new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean success) {
                result.success(success);
            }
        };
        device.writeCharacteristic(serviceUuid, characteristicUuid, value, characteristicProcessCallback);
    }

    /**
     * Open/close notification of target characteristic by service uuid, characteristic uuid and device id.
     */
    private void notifyCharacteristic(String deviceId, String serviceUuid, String characteristicUuid, boolean enabled, MethodChannel.Result result) {
        GattConnection connection = bleManager.getDevice(deviceId);
        // NotifyCallback takes no argument, so once the connection calls it back the reply is a
        // null success, whether enabled was true or false.
        connection.setCharacteristicNotification(serviceUuid, characteristicUuid, enabled, new NotifyCallback(result));
    }


    private final class NotifyCallback implements Function0<Unit> {

        final MethodChannel.Result result;

        NotifyCallback(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public Unit invoke() {
            handleNotifyResult();
            return Unit.INSTANCE;
        }

        public final void handleNotifyResult() {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    result.success(null);
                }
            });
        }
    }

    /**
     * Replies with a one-entry map, e.g. a reading of -67 becomes {"rssi": -67}.
     */
    private final class RssiCallback implements Function1<Integer, Unit> {


        final MethodChannel.Result result;

        RssiCallback(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public Unit invoke(Integer rssi) {
            handleRssiResult(rssi.intValue());
            return Unit.INSTANCE;
        }

        public final void handleRssiResult(final int rssi) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    result.success(MapsKt.mapOf(TuplesKt.to("rssi", rssi)));
                }
            });
        }
    }
}
