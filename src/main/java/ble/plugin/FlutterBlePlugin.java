/*
 * Connects the BLE code to a Flutter engine. When the engine attaches, it builds one scanner and
 * three channel objects; the scanner is given those objects, and they also serve as stream
 * handlers for the connection state, characteristic value and service discovery event channels.
 * The scanner is exposed on one method channel through the dispatcher and backs three further
 * event channels. When an activity attaches, the scanner gets that activity and its permission
 * results; when the engine detaches, every handler is cleared and the scanner is closed.
 */
package ble.plugin;

import app.ble.channel.BleEnabledChannel;
import app.ble.channel.BleStateChannel;
import app.ble.channel.CharacteristicChannel;
import app.ble.channel.ConnectionChannel;
import app.ble.channel.DiscoveryChannel;
import app.ble.channel.ScanResultChannel;
import app.ble.scan.BleDeviceScanner;
import app.ble.scan.BleManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Flutter plugin that exposes BLE functions through a method channel and several event channels.
 */
public final class FlutterBlePlugin implements FlutterPlugin, ActivityAware {

    /**
     * Declared as the interface but created as a BleDeviceScanner; the casts in the activity and
     * detach callbacks rely on that.
     */
    private BleManager bleManager;
    private MethodChannel methodChannel;
    /**
     * Event channels kept so that onDetachedFromEngine can clear each one's stream handler.
     */
    private final List<EventChannel> handlers = new ArrayList<>();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The scanner and the matching event channels share these three instances.
        ConnectionChannel connectionChannel = new ConnectionChannel();
        CharacteristicChannel characteristicChannel = new CharacteristicChannel();
        DiscoveryChannel discoveryChannel = new DiscoveryChannel();

        bleManager = new BleDeviceScanner(flutterPluginBinding.getApplicationContext(), connectionChannel, characteristicChannel, discoveryChannel);
        // This channel name must match the one the Dart side uses; the dispatcher gets the
        // application context for device connections.
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/main");
        channel.setMethodCallHandler(new BleMethodDispatcher(flutterPluginBinding.getApplicationContext(), bleManager));
        this.methodChannel = channel;

        EventChannel adapterStateChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/bluetooth_adapter_state_changed");
        // These three stream handlers are given the manager itself, while the last three event
        // channels use the channel objects created above.
        adapterStateChannel.setStreamHandler(new BleEnabledChannel(bleManager));
        EventChannel discoveryStateChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/bluetooth_device_discovery_state_changed");
        discoveryStateChannel.setStreamHandler(new BleStateChannel(bleManager));
        EventChannel deviceFoundChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/bluetooth_device_found");
        deviceFoundChannel.setStreamHandler(new ScanResultChannel(bleManager));
        EventChannel connectionStateChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/ble_connection_state_changed");
        connectionStateChannel.setStreamHandler(connectionChannel);
        EventChannel characteristicValueChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/ble_characteristic_value_changed");
        characteristicValueChannel.setStreamHandler(characteristicChannel);
        EventChannel serviceDiscoveryChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.spled.plugins/flutter_ble/ble_service_discovery_state_changed");
        serviceDiscoveryChannel.setStreamHandler(discoveryChannel);

        handlers.addAll(CollectionsKt.listOf(
                adapterStateChannel,
                discoveryStateChannel,
                deviceFoundChannel,
                connectionStateChannel,
                characteristicValueChannel,
                serviceDiscoveryChannel
        ));
    }

    /**
     * The scanner asks this activity for the location permission and hears its answer.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        ((BleDeviceScanner) bleManager).setActivityRef(new WeakReference<>(binding.getActivity()));
        // Registering the manager works because BleManager extends
        // RequestPermissionsResultListener. onAttachedToEngine must have run first, since
        // bleManager is only assigned there.
        binding.addRequestPermissionsResultListener(bleManager);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handlers unregisters them from the messenger, so the detached engine stops
        // calling into this instance; the scanner stops hearing the adapter's broadcasts.
        methodChannel.setMethodCallHandler(null);
        for (EventChannel handler : handlers) {
            handler.setStreamHandler(null);
        }
        ((BleDeviceScanner) bleManager).close();
    }
}
