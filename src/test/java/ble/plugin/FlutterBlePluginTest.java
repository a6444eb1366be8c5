/*
 * Robolectric tests of the BLE plugin's method channel and its named event channels. A fake phone
 * toggles the adapter, grants or denies permissions, advertises devices, completes connections and
 * pushes notifications. Many replies are deferred: a call is made first and the phone event that
 * answers it comes after, so tests check answered before and success after. connectLamp builds the
 * common fixture of a discovered and connected lamp with one service. Several tests age devices or
 * swap handlers through private fields by reflection.
 */
package ble.plugin;

import static example.Engine.BLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import app.ble.model.BleDevice;
import app.ble.scan.BleManager;
import ble.handlers.BleHandler;
import example.Dart;
import example.Engine;
import example.PluginTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

public class FlutterBlePluginTest extends PluginTest {
    /**
     * The prefix of every event channel name; each test appends the name of the event it listens
     * for.
     */
    private static final String EVENTS = "com.spled.plugins/flutter_ble/";
    private static final String LAMP = "11:22:33:44:55:66";
    /**
     * UUIDs on the Bluetooth base UUID; the lamp's single service holds the NOTIFY and WRITE
     * characteristics.
     */
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Turns the adapter on and grants location before calling, so the reply does not wait on
     * either.
     */
    private Dart.Reply startDiscovery() {
        phone.adapter(true);
        phone.permission("ACCESS_FINE_LOCATION", true);
        return call(BLE, "startBluetoothDevicesDiscovery");
    }

    /** The lamp advertises a service with a notifying and a writable characteristic, and is connected. */
    private void connectLamp() {
        // The service must be set before the lamp advertises and connects, or discovery after
        // connecting finds nothing. The reply is checked only after connection(LAMP, 0), since it
        // waits for the connection.
        startDiscovery();
        phone.service(LAMP, SERVICE, Map.of(NOTIFY, 0x1a, WRITE, 0x0c));
        phone.advertise(LAMP, "Lamp", -60, 20563, new byte[]{1, 2});
        Dart.Reply reply = call(BLE, "createBleConnection", "deviceId", LAMP);
        phone.connection(LAMP, 0);
        success(reply);
    }

    @Test
    public void openBluetoothAdapterWaitsForTheStateOnBroadcast() {
        List<Object> states = listen(EVENTS + "bluetooth_adapter_state_changed");
        // With the adapter off, the reply waits until the broadcast of the new state arrives.
        Dart.Reply reply = call(BLE, "openBluetoothAdapter");
        assertFalse(reply.answered);
        phone.adapter(true);
        success(reply);
        assertEquals(List.of(true), states);
        // With the adapter already on, opening it again replies at once and sends no second state.
        success(call(BLE, "openBluetoothAdapter"));
    }

    @Test
    public void withoutAnAdapterEveryAdapterCallFails() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A second engine built after the support flag is cleared, with its output thrown away, so
        // that it starts without an adapter.
        Engine noAdapter = new Engine(new PrintStream(OutputStream.nullOutputStream()));
        Dart.Reply reply = noAdapter.dart.call(BLE, "openBluetoothAdapter", Map.of());
        assertError("10001", reply);
        assertError("10001", noAdapter.dart.call(BLE, "startBluetoothDevicesDiscovery", Map.of()));
        // Even without an adapter, the state call answers with a value instead of an error.
        assertEquals(Map.of("available", false, "discovering", false), noAdapter.dart.call(BLE, "getBluetoothAdapterState", Map.of()).value);
        // The extra engine's phone is closed here because the test fixture only manages its own
        // phone.
        noAdapter.phone.close();
    }

    @Test
    public void closeBluetoothAdapterTurnsItOff() {
        phone.adapter(true);
        success(call(BLE, "closeBluetoothAdapter"));
        assertEquals(Map.of("available", false, "discovering", false), success(call(BLE, "getBluetoothAdapterState")));
    }

    @Test
    public void discoveryStartsAndStopsWithItsStateEvents() {
        List<Object> discovering = listen(EVENTS + "bluetooth_device_discovery_state_changed");
        success(startDiscovery());
        assertEquals(Map.of("available", true, "discovering", true), success(call(BLE, "getBluetoothAdapterState")));
        success(call(BLE, "stopBluetoothDevicesDiscovery"));
        assertEquals(Map.of("available", true, "discovering", false), success(call(BLE, "getBluetoothAdapterState")));
        // Starting and stopping each send one discovery state event, in order.
        assertEquals(List.of(true, false), discovering);
    }

    @Test
    public void discoveryNeedsTheAdapterOn() {
        // With the adapter off, discovery replies 10000 before asking for any permission.
        assertError("10000", call(BLE, "startBluetoothDevicesDiscovery"));
    }

    @Test
    public void discoveryAsksTheActivityForLocationAndHearsItsAnswer() {
        phone.adapter(true);
        // With location not yet granted, the call waits for the activity's answer. Granting it
        // answers the call and starts exactly one scan.
        Dart.Reply granted = call(BLE, "startBluetoothDevicesDiscovery");
        assertFalse(granted.answered);
        phone.permission("ACCESS_FINE_LOCATION", true);
        success(granted);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());

        phone.permission("ACCESS_FINE_LOCATION", false);
        Dart.Reply denied = call(BLE, "startBluetoothDevicesDiscovery");
        // The second denial answers the pending request; the first one only made sure the call had
        // to ask.
        phone.permission("ACCESS_FINE_LOCATION", false);
        assertError("10014", denied);
    }

    @Test
    public void onlyAdvertisersOfManufacturer20563AreFound() {
        List<Object> found = listen(EVENTS + "bluetooth_device_found");
        startDiscovery();
        phone.advertise(LAMP, "Lamp", -60, 20563, new byte[]{1, 2});
        // Only the advertiser with manufacturer 20563 is kept; the one with 76 is dropped. The
        // found event carries the whole device list.
        phone.advertise("00:11:22:33:44:55", "Phone", -50, 76, new byte[]{9});
        List<Map<String, String>> lamp = List.of(Map.of("id", LAMP, "name", "Lamp", "manufacturerData", "AQI=", "rssi", "-60"));
        assertEquals(lamp, success(call(BLE, "getBluetoothDevices")));
        assertEquals(List.of(lamp), found);
    }

    @Test
    public void devicesUnseenForFiveSecondsExpire() {
        startDiscovery();
        phone.advertise(LAMP, "Lamp", -60, 20563, new byte[]{1});
        phone.advertise("AA:BB:CC:DD:EE:FF", "Strip", -70, 20563, new byte[]{2});
        // The scanner is read by reflection through the plugin's bleManager field.
        BleManager scanner = ReflectionHelpers.getField(engine.ble, "bleManager");
        for (BleDevice device : scanner.getDiscoveredDevices()) {
            // Lamp is aged 6000 ms and Strip 4000 ms. Only Lamp is past five seconds, and Strip
            // also advertises again.
            device.setLastUpdatedTime(device.getLastUpdatedTime() - (device.getName().equals("Lamp") ? 6000 : 4000));
        }
        phone.advertise("AA:BB:CC:DD:EE:FF", "Strip", -70, 20563, new byte[]{2});
        List<?> devices = (List<?>) success(call(BLE, "getBluetoothDevices"));
        assertEquals(1, devices.size());
        assertEquals("Strip", ((Map<?, ?>) devices.get(0)).get("name"));
    }

    @Test
    public void aFailedScanIsAnErrorEvent() {
        List<Object> found = listen(EVENTS + "bluetooth_device_found");
        List<Object> discovering = listen(EVENTS + "bluetooth_device_discovery_state_changed");
        startDiscovery();
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // Lets the posted error and state events run before they are checked.
        Dart.idle();
        // The failure turns into an error event with code 10008 that carries the scan error's
        // constant, and discovery is reported as stopped.
        assertEquals(List.of("error 10008: Scan bluetooth devices failed. Error code was 3"), found);
        assertEquals(List.of(true, false), discovering);
    }

    @Test
    public void connectionDiscoversServicesAndReportsBothEvents() {
        List<Object> connected = listen(EVENTS + "ble_connection_state_changed");
        List<Object> discovered = listen(EVENTS + "ble_service_discovery_state_changed");
        connectLamp();
        // Each event is sent once, after the connection and after service discovery.
        assertEquals(List.of(Map.of("deviceId", LAMP, "connected", true)), connected);
        assertEquals(List.of(Map.of("deviceId", LAMP, "discovered", true)), discovered);
    }

    @Test
    public void connectionToAnUnknownOrRefusingDeviceFails() {
        startDiscovery();
        // A device that was never advertised cannot be connected: the reply is 10002.
        assertError("10002", call(BLE, "createBleConnection", "deviceId", LAMP));
        phone.advertise(LAMP, "Lamp", -60, 20563, new byte[]{1});
        Dart.Reply refused = call(BLE, "createBleConnection", "deviceId", LAMP);
        // With status 133 the connection is refused and the deferred reply is 10003.
        phone.connection(LAMP, 133);
        assertError("10003", refused);
    }

    @Test
    public void closeBleConnectionDisconnects() {
        connectLamp();
        List<Object> connected = listen(EVENTS + "ble_connection_state_changed");
        success(call(BLE, "closeBleConnection", "deviceId", LAMP));
        // The listener subscribes after connecting, so only the last event is checked, and it must
        // say disconnected.
        assertEquals(Map.of("deviceId", LAMP, "connected", false), connected.get(connected.size() - 1));
        // A closed device's services reply 10006; compare 10002 for a dropped one further down.
        assertError("10006", call(BLE, "getBleDeviceServices", "deviceId", LAMP));
    }

    @Test
    public void servicesAndCharacteristicsAreListed() {
        connectLamp();
        // One primary service. Each characteristic's support flags follow the property value that
        // connectLamp gave it.
        assertEquals(List.of(Map.of("uuid", SERVICE, "isPrimary", true)), success(call(BLE, "getBleDeviceServices", "deviceId", LAMP)));
        List<?> characteristics = (List<?>) success(call(BLE, "getBleDeviceCharacteristics", "deviceId", LAMP, "serviceUuid", SERVICE));
        assertTrue(characteristics.contains(Map.of("uuid", NOTIFY, "supportWrite", true, "supportWriteNoResponse", false,
                "supportRead", true, "supportNotify", true, "supportIndicate", false)));
        assertEquals(2, characteristics.size());
    }

    @Test
    public void gattErrorsNameWhatIsMissing() {
        startDiscovery();
        phone.advertise(LAMP, "Lamp", -60, 20563, new byte[]{1});
        Dart.Reply reply = call(BLE, "createBleConnection", "deviceId", LAMP);
        // Connected, but the peripheral offers no services, so discovery never completes.
        phone.connection(LAMP, 0);
        success(reply);
        // The connection still succeeds, but asking for services before discovery has completed
        // replies 10012.
        assertError("10012", call(BLE, "getBleDeviceServices", "deviceId", LAMP));
    }

    @Test
    public void missingServicesAndCharacteristicsAreErrors() {
        connectLamp();
        String other = "0000aaaa-0000-1000-8000-00805f9b34fb";
        // An unknown service replies 10004; an unknown characteristic in a known service replies
        // 10005.
        assertError("10004", call(BLE, "getBleDeviceCharacteristics", "deviceId", LAMP, "serviceUuid", other));
        assertError("10005", call(BLE, "writeBleCharacteristicValue", "deviceId", LAMP, "serviceUuid", SERVICE,
                "characteristicUuid", other, "value", new byte[]{1}));
    }

    @Test
    public void notificationsReachTheCharacteristicChannel() {
        connectLamp();
        success(call(BLE, "notifyBleCharacteristicValueChange", "deviceId", LAMP, "serviceUuid", SERVICE,
                "characteristicUuid", NOTIFY, "enabled", true));
        phone.notify(LAMP, SERVICE, NOTIFY, new byte[]{42});
        // Sent before anyone listened: the newest one waits for the listener.
        List<Object> values = listen(EVENTS + "ble_characteristic_value_changed");
        Map<?, ?> value = (Map<?, ?>) values.get(0);
        assertEquals(NOTIFY, value.get("characteristicUuid"));
        assertEquals(42, ((byte[]) value.get("value"))[0]);

        // A device that a batching radio reports in a batch passes its notifications on too.
        String strip = "AA:BB:CC:DD:EE:FF";
        // With batching on and an interval, discovery takes the batch path before the strip
        // advertises.
        phone.batching(true);
        success(call(BLE, "startBluetoothDevicesDiscovery", "interval", 500));
        phone.service(strip, SERVICE, Map.of(NOTIFY, 0x1a));
        phone.advertise(strip, "Strip", -70, 20563, new byte[]{3});
        Dart.Reply reply = call(BLE, "createBleConnection", "deviceId", strip);
        phone.connection(strip, 0);
        success(reply);
        success(call(BLE, "notifyBleCharacteristicValueChange", "deviceId", strip, "serviceUuid", SERVICE,
                "characteristicUuid", NOTIFY, "enabled", true));
        phone.notify(strip, SERVICE, NOTIFY, new byte[]{7});
        // The strip's notification is the second value, after the lamp's held one.
        assertEquals(strip, ((Map<?, ?>) values.get(1)).get("deviceId"));
        // The strip drops the connection and is no longer a connected device, as on the single-result path.
        phone.connection(strip, 8);
        assertError("10002", call(BLE, "getBleDeviceServices", "deviceId", strip));
    }

    @Test
    public void writeRepliesWhetherItStarted() {
        connectLamp();
        // The reply is true when the write started; it does not wait for the peripheral to
        // confirm.
        assertEquals(true, success(call(BLE, "writeBleCharacteristicValue", "deviceId", LAMP, "serviceUuid", SERVICE,
                "characteristicUuid", WRITE, "value", new byte[]{1, (byte) 0xff})));
    }

    @Test
    public void rssiIsReadFromTheConnectedDevice() {
        // The RSSI is staged before connecting, and the call reads it from the connected device.
        phone.rssi(LAMP, -58);
        connectLamp();
        assertEquals(Map.of("rssi", -58), success(call(BLE, "getBluetoothDeviceRssi", "deviceId", LAMP)));
    }

    @Test
    public void missingArgumentsAndUnknownMethods() {
        // A missing deviceId on the RSSI call replies 10013, and the messages name the argument
        // that is null.
        assertError("10013", call(BLE, "getBluetoothDeviceRssi"));
        assertEquals("deviceId can't be null.", call(BLE, "closeBleConnection").message);
        assertEquals("value can't be null.", call(BLE, "writeBleCharacteristicValue", "deviceId", LAMP,
                "serviceUuid", SERVICE, "characteristicUuid", WRITE).message);
        assertTrue(call(BLE, "readTemperature").notImplemented);
    }

    @Test
    public void aNameThatTwoHandlersListReachesNeither() {
        // Reflection reaches the messenger's handler map and the BLE dispatcher's handler list.
        Map<String, Object> channels = ReflectionHelpers.getField(engine.dart.messenger, "handlers");
        Object dispatcher = channels.get(BLE);
        List<BleHandler> handlers = ReflectionHelpers.getField(dispatcher, "handlers");
        // When the same handler is listed twice, both claim openBluetoothAdapter and the call
        // reaches neither, so it is not implemented.
        ReflectionHelpers.setField(dispatcher, "handlers", List.of(handlers.get(0), handlers.get(0)));
        assertTrue(call(BLE, "openBluetoothAdapter").notImplemented);
        // With two different handlers in either order, the call reaches its single owner, so list
        // order does not decide.
        ReflectionHelpers.setField(dispatcher, "handlers", List.of(handlers.get(1), handlers.get(0)));
        phone.adapter(true);
        success(call(BLE, "openBluetoothAdapter"));
    }
}
