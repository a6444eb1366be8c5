package app.ble.scan;

import android.content.Context;

import androidx.core.util.Consumer;

import app.ble.callback.ScanListener;
import app.ble.model.BleDevice;
import app.ble.model.BluetoothAdapterState;
import app.ble.model.GattConnection;

import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * An interface defines functions and listeners about bluetooth adapter.
 */
public interface BleManager extends RequestPermissionsResultListener {

    /**
     * Open bluetooth adapter.
     *
     * @param callback called when opening adapter completed.
     */
    void openAdapter(Function1<? super Result<Unit>, Unit> callback);

    /**
     * close bluetooth adapter.
     */
    void closeAdapter();

    /**
     * Get a [BluetoothAdapterState] which contains bluetooth adapter is available and discovering.
     */
    BluetoothAdapterState getAdapterState();

    /**
     * Start discovery with specific services.
     *
     * @param allowDuplicatesKey optional
     * @param interval optional
     * @param callback called when starting discovery completed.
     */
    void startDiscovery(List<String> services,
                        boolean allowDuplicatesKey,
                        long interval,
                        boolean clearPreDiscoveredDevices,
                        Function1<? super Result<Unit>, Unit> callback);

    /**
     * Stop discovery forcibly.
     */
    void stopDiscovery();

    /**
     * Get a [List] contains all discovered devices.
     */
    List<BleDevice> getDiscoveredDevices();

    /**
     * Set a [ScanListener].
     */
    void setScanListener(ScanListener listener);

    /**
     * Set a listener for the discovery state: true when a scan starts, false when it stops.
     */
    void setDiscoveryStateListener(Function1<? super Boolean, Unit> listener);

    /**
     * Add a listener for the bluetooth adapter state.
     *
     * @param callback called with true or false each time the adapter turns on or off.
     */
    void addAdapterStateListener(Consumer<Boolean> callback);

    /**
     * Get a [GattConnection] instance by device ID,
     * The [deviceId] use to identify a ble.
     */
    GattConnection getDevice(String deviceId);

    /**
     * Connect device by device id.
     *
     * @param context the context
     * @param deviceId The device id
     * @param callback The callback of connect result.
     */
    void connectDevice(Context context, String deviceId, Function1<? super Integer, Unit> callback);

    /**
     * Disconnect device by device id.
     *
     * @param deviceId The device id
     */
    void disconnectDevice(String deviceId);

}
