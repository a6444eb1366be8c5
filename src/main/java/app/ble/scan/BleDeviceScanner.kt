/*
 * Wraps the Android Bluetooth adapter to scan for BLE peripherals that advertise manufacturer data
 * under one fixed id. It keeps those peripherals in a map keyed by address and hands out their
 * GattConnection delegates for connecting. A scan result flows from ScanResultCallback into
 * discoveredDevices: a new address gets a GattConnection wired to the constructor's three
 * listeners, and a known address has its name, RSSI and timestamp refreshed. Entries older than 5
 * s are then pruned, and the scan listener gets a full snapshot whenever something changed.
 * Connecting moves a device into connectedDevices, and disconnecting moves it back. Most
 * operations need a present and enabled adapter, startDiscovery first obtains location permission
 * through activityRef, and the adapter-state receiver registered at construction is released by
 * close().
 */
package app.ble.scan

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Base64
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import app.ble.callback.CharacteristicListener
import app.ble.callback.ConnectionListener
import app.ble.callback.DiscoveryListener
import app.ble.callback.ScanListener
import app.ble.model.AdapterNotOpenedException
import app.ble.model.BleDevice
import app.ble.model.BluetoothAdapterState
import app.ble.model.BluetoothUnavailableException
import app.ble.model.DeviceNotFoundException
import app.ble.model.GattConnection
import app.ble.model.LocationPermissionException
import app.ble.model.NotificationException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * The three listener arguments are never called directly here; they are attached to each
 * GattConnection created for a newly seen device, and each callback reports that device's address
 * along with the value.
 */
internal class BleDeviceScanner(
    context: Context,
    connectionStateChangedListener: ConnectionListener,
    characteristicValueChangedListener: CharacteristicListener,
    servicesDiscoveredListener: DiscoveryListener,
) : BleManager {
    
    private val bluetoothManager: BluetoothManager = context
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Null on hardware without Bluetooth; in that case performCatching throws
     * BluetoothUnavailableException and getAdapterState reports disabled and not scanning.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter

    private val stateFilter: IntentFilter by lazy {
        IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    }

    private val stateReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                bluetoothAdapter?.let {
                    when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                        BluetoothAdapter.STATE_OFF -> adapterStateListeners.forEach { it.accept(false) }
                        BluetoothAdapter.STATE_ON -> adapterStateListeners.forEach { it.accept(true) }
                    }
                }
            }
        }
    }

    /**
     * Copy-on-write so that openAdapter's one-shot consumer can remove itself while stateReceiver
     * is iterating; forEach walks a snapshot, so the removal does not disturb it.
     */
    private val adapterStateListeners: CopyOnWriteArrayList<Consumer<Boolean>> = CopyOnWriteArrayList()

    private val connectionStateListener: ConnectionListener = connectionStateChangedListener

    private val characteristicListener: CharacteristicListener = characteristicValueChangedListener

    private val servicesListener: DiscoveryListener = servicesDiscoveredListener

    private val appContext = context.applicationContext

    /* devices seen by the scan; entries not updated for more than 5 s are dropped */
    private val discoveredDevices: HashMap<String, BleDevice> = LinkedHashMap<String, BleDevice>()

    /* devices that are connected */
    private val connectedDevices: HashMap<String, BleDevice> = HashMap<String, BleDevice>()

    /**
     * Told true when a scan starts after permission is granted, and false on stopDiscovery or a
     * scan failure.
     */
    private var discoveryStateListener: ((Boolean) -> Unit)? = null

    private var deviceListener: ScanListener? = null

    /**
     * Handler for the outstanding permission request; each new request replaces it and nothing
     * clears it, so a later result with request code 1 still reaches the last stored callback.
     */
    private var permissionCallback: ((Int, Array<out String>, IntArray) -> Boolean)? = null

    /**
     * Must point to a live Activity before startDiscovery whenever a permission is missing; if it
     * is null or the Activity is gone, no request is made and the startDiscovery callback is not
     * invoked.
     */
    var activityRef: WeakReference<Activity>? = null

    /**
     * Reported by getAdapterState; true only after startScan returned without throwing, and reset
     * by stopDiscovery, by onScanFailed and at the start of every startDiscovery.
     */
    private var scanning: Boolean = false

    /**
     * The same ScanResultCallback instance is passed to both startScan and stopScan, and the
     * platform identifies which scan to stop by that callback object.
     */
    private val scanCallback: ScanCallback by lazy {
        ScanResultCallback()
    }

    init {
        // Registered on the application context at construction until close(); only STATE_ON and
        // STATE_OFF reach the listeners, and intermediate states are ignored.
        appContext.registerReceiver(stateReceiver, stateFilter)
    }

    /**
     * Both result paths follow the same steps: promote connected entries, merge matching results
     * into discoveredDevices, prune stale entries, then notify once if anything changed.
     */
    private inner class ScanResultCallback : ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            // Any discovered device whose delegate reports connected is copied into
            // connectedDevices and also stays in discoveredDevices, so getDevice finds it either
            // way.
            discoveredDevices.forEach { (id, item) ->
                if (item.delegate.isConnected) {
                    connectedDevices[id] = item
                }
            }
            val currentTimeStamp = System.currentTimeMillis()
            // Set by a new device, a changed name or RSSI, or a pruned entry; a result that only
            // refreshes the timestamp triggers no notification.
            var hasChanges = false
            // 20563 is the manufacturer id of the advertised data
            results.filter {
                it.scanRecord
                    ?.getManufacturerSpecificData(20563) != null
            }.forEach {
                val device = it.device
                val stored = discoveredDevices[device.address]
                // The name falls back from the advertised name to the device's cached name, then
                // to "Unnamed".
                val deviceName = it.scanRecord?.deviceName ?: it.device.name ?: "Unnamed"
                if (stored != null) {
                    stored.lastUpdatedTime = currentTimeStamp
                    if (deviceName != stored.name) {
                        stored.name = deviceName
                        hasChanges = true
                    }
                    if (it.rssi != stored.rssi) {
                        stored.rssi = it.rssi
                        hasChanges = true
                    }
                } else {
                    val deviceAddress = it.device.address
                    // Each GattConnection callback forwards the device address; a disconnect
                    // (false) also drops the entry from connectedDevices but does not put it back
                    // into discoveredDevices.
                    val delegate = GattConnection(it.device).apply {
                        setConnectionCallback {
                            connectionStateListener.onConnectionChanged(this.device.address, it)
                            if (!it) {
                                connectedDevices.remove(this.device.address)
                            }
                        }
                        setServicesDiscoveredCallback {
                            servicesListener.onDiscoveryChanged(this.device.address, it)
                        }
                        setCharacteristicListener(characteristicListener)
                    }
                    // The raw manufacturer payload is stored as single-line Base64, so BleDevice
                    // carries it as one string.
                    val encodedData = Base64.encodeToString(
                        it.scanRecord?.getManufacturerSpecificData(20563),
                        Base64.NO_WRAP
                    )
                    val device = BleDevice(
                        delegate,
                        encodedData,
                        deviceName,
                        currentTimeStamp,
                        it.rssi,
                    )
                    discoveredDevices[deviceAddress] = device
                    hasChanges = true
                }
            }
            // An explicit iterator lets entries be removed during the walk, where removing inside
            // a for-each would throw ConcurrentModificationException. Example: an entry last
            // updated at 1000 ms is dropped at 6001 ms (difference 5001), but kept at 6000 ms.
            discoveredDevices.iterator().let {
                while (it.hasNext()) {
                    val element = it.next()
                    if (abs(currentTimeStamp - element.value.lastUpdatedTime) > 5000) {
                        it.remove()
                        hasChanges = true
                    }
                }
            }
            if (hasChanges)
                // The listener receives a list copy in the LinkedHashMap's insertion order, not a
                // live view.
                deviceListener?.onDevicesFound(discoveredDevices.values.toList())
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            discoveredDevices.forEach { (id, item) ->
                if (item.delegate.isConnected) {
                    connectedDevices[id] = item
                }
            }
            val currentTimeStamp = System.currentTimeMillis()
            val data = result.scanRecord
                ?.getManufacturerSpecificData(20563)
            var hasChanges = false
            // Besides requiring the payload to be present, this path also skips results whose
            // manufacturer payload is empty.
            if (data != null && data.isNotEmpty()) {
                val deviceName = result.scanRecord?.deviceName ?: result.device.name ?: "Unnamed"
                val stored = discoveredDevices[result.device.address]
                if (stored != null) {
                    stored.lastUpdatedTime = currentTimeStamp
                    if (deviceName != stored.name) {
                        stored.name = deviceName
                        hasChanges = true
                    }
                    if (result.rssi != stored.rssi) {
                        stored.rssi = result.rssi
                        hasChanges = true
                    }
                } else {
                    // For a new address, the delegate is built the same way as in
                    // onBatchScanResults.
                    val deviceAddress = result.device.address
                    val delegate = GattConnection(result.device).apply {
                        setConnectionCallback {
                            connectionStateListener.onConnectionChanged(this.device.address, it)
                            if (!it) {
                                connectedDevices.remove(this.device.address)
                            }
                        }
                        setServicesDiscoveredCallback {
                            servicesListener.onDiscoveryChanged(this.device.address, it)
                        }
                        setCharacteristicListener(characteristicListener)
                    }
                    val encodedData = Base64.encodeToString(data, Base64.NO_WRAP)
                    val device = BleDevice(
                        delegate,
                        encodedData,
                        deviceName,
                        currentTimeStamp,
                        result.rssi,
                    )
                    discoveredDevices[deviceAddress] = device
                    hasChanges = true
                }
            }
            discoveredDevices.iterator().let {
                while (it.hasNext()) {
                    val element = it.next()
                    if (abs(currentTimeStamp - element.value.lastUpdatedTime) > 5000) {
                        it.remove()
                        hasChanges = true
                    }
                }
            }
            if (hasChanges)
                deviceListener?.onDevicesFound(discoveredDevices.values.toList())
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // The error is passed to the scan listener, and the discovery state listener is told
            // scanning is off.
            deviceListener?.onError(NotificationException("Scan bluetooth devices failed. Error code was $errorCode"))
            // scanning is cleared only after the listeners have run, so a listener that calls
            // getAdapterState here still sees scanning as true.
            discoveryStateListener?.invoke(false)
            scanning = false
        }
    }

    /**
     * Must be forwarded from the host Activity; returns true only when a pending handler from
     * requestPermissions took request code 1, and false when none is pending or the code differs.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) = permissionCallback?.invoke(requestCode, permissions, grantResults) ?: false

    private fun requestPermissions(
        permissions: Array<String>,
        callback: (Boolean) -> Unit
    ) {
        // With every permission already held the callback runs at once and no dialog is shown.
        if (permissions.none { ContextCompat.checkSelfPermission(appContext, it) != PackageManager.PERMISSION_GRANTED }) {
            callback(true)
        } else {
            // Otherwise the callback is stored in permissionCallback and fires from
            // onRequestPermissionsResult, receiving true when no entry in grantResults is a
            // denial.
            permissionCallback = { requestCode, _, grantResults ->
                when(requestCode) {
                    1 -> {
                        callback(grantResults.none { it != PackageManager.PERMISSION_GRANTED })
                        true
                    }
                    else -> false
                }
            }
            // Request code 1 here must match the code checked in permissionCallback.
            activityRef?.get()?.let { ActivityCompat.requestPermissions(it, permissions, 1) }
        }
    }

    /**
     * No exception is caught here: a missing adapter throws BluetoothUnavailableException and a
     * disabled one throws AdapterNotOpenedException. Otherwise block runs with the adapter as its
     * receiver, and its result or exception passes straight through.
     */
    private fun <T> performCatching(block: BluetoothAdapter.() -> T): T {
        bluetoothAdapter ?: throw BluetoothUnavailableException()

        if (bluetoothAdapter.isEnabled.not()) {
            throw AdapterNotOpenedException()
        }

        return block(bluetoothAdapter)
    }

    /** Unregisters the adapter state receiver that the constructor registered. */
    fun close() = appContext.unregisterReceiver(stateReceiver)

    override fun setDiscoveryStateListener(consumer: (Boolean) -> Unit) {
        discoveryStateListener = consumer
    }

    /**
     * Listeners stay registered until removed; openAdapter adds and removes its own temporary one.
     */
    override fun addAdapterStateListener(consumer: Consumer<Boolean>) {
        adapterStateListeners.add(consumer)
    }

    override fun setScanListener(callback: ScanListener) {
        deviceListener = callback
    }

    /**
     * Three outcomes: an adapter that is already enabled reports success at once. If enable() is
     * accepted, a one-shot listener reports success on the next STATE_ON broadcast and then
     * removes itself; a STATE_OFF broadcast leaves it waiting. Any other case, including a missing
     * adapter, reports BluetoothUnavailableException.
     */
    override fun openAdapter(consumer: (Result<Unit>) -> Unit) {
        if (bluetoothAdapter?.isEnabled == true) {
            consumer.invoke(Result.success(Unit))
        } else if (bluetoothAdapter?.enable() == true) {
            object : Consumer<Boolean> {
                override fun accept(value: Boolean) {
                    if (value) {
                        consumer.invoke(Result.success(Unit))
                        adapterStateListeners.remove(this)
                    }
                }
            }.also {
                adapterStateListeners.add(it)
            }
        } else {
            consumer.invoke(Result.failure(BluetoothUnavailableException()))
        }
    }

    /**
     * A missing adapter passes silently because null is not false; only a refused disable()
     * throws.
     */
    override fun closeAdapter() {
        if (bluetoothAdapter?.disable() == false) {
            throw NotificationException("Error during disable bluetooth adapter.")
        }
    }

    override fun startDiscovery(
        serviceIds: List<String>?,
        fast: Boolean,
        delaysMillis: Long,
        clean: Boolean,
        callback: (Result<Unit>) -> Unit,
    ) {
        // clean empties the cache; otherwise every kept entry is stamped with the current time, so
        // it lasts at least 5 s into the new scan before pruning can drop it.
        if (clean) {
            discoveredDevices.clear()
        } else {
            discoveredDevices.forEach { it.value.lastUpdatedTime = System.currentTimeMillis() }
        }
        performCatching {
            // Any scan running with this callback is stopped first, so repeated calls do not stack
            // scans, and scanning stays false until the new startScan succeeds.
            bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
            requestPermissions(
                permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                callback = {
                    if (it) {
                        discoveryStateListener?.invoke(true)

                        // A null serviceIds means no service filter; each string must parse as a
                        // UUID, or fromString throws before startScan. Results are still filtered
                        // by manufacturer data in the callback.
                        val scanFilters = serviceIds?.map {
                            val parcel = ParcelUuid.fromString(it)
                            ScanFilter.Builder()
                                .setServiceUuid(parcel)
                                .build()
                        }

                        val builder = ScanSettings.Builder()

                        // fast asks for the low-latency mode; otherwise the default low-power mode
                        // is used.
                        if (fast) {
                            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        }

                        // The report delay is set only when the hardware supports offloaded
                        // batching; with a delay, results arrive through onBatchScanResults,
                        // otherwise through onScanResult.
                        if (delaysMillis > 0 && isOffloadedScanBatchingSupported) {
                            builder.setReportDelay(delaysMillis)
                        }

                        val settings = builder.build()

                        // Exceptions from startScan, including a call on a null
                        // bluetoothLeScanner, are captured in the Result handed to callback rather
                        // than thrown.
                        val operationResult = runCatching {
                            bluetoothLeScanner
                                .startScan(
                                    scanFilters,
                                    settings,
                                    scanCallback
                                )
                        }

                        scanning = operationResult.isSuccess

                        callback.invoke(operationResult)

                    } else {
                        callback.invoke(Result.failure(LocationPermissionException()))
                    }
                },
            )
        }
    }

    /**
     * Runs only when an adapter exists, and unlike performCatching-based operations it does not
     * require the adapter to be enabled.
     */
    override fun stopDiscovery() {
        bluetoothAdapter?.run {
            discoveryStateListener?.invoke(false)
            bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
            deviceListener?.onScanFinished()
        }
    }

    /**
     * Only discoveredDevices is searched, so a device already moved to connectedDevices throws
     * DeviceNotFoundException. On GATT_SUCCESS the device moves to connectedDevices, and callback
     * receives the raw status in every case.
     */
    override fun connectDevice(context: Context, deviceId: String, callback: (Int) -> Unit) {
        performCatching {
            discoveredDevices[deviceId]?.let { device ->
                device.delegate.connect(context) {
                    if (it == BluetoothGatt.GATT_SUCCESS) {
                        connectedDevices[deviceId] = device
                        discoveredDevices.remove(deviceId)
                    }
                    callback.invoke(it)
                }
            } ?: throw DeviceNotFoundException(deviceId)
        }
    }

    override fun disconnectDevice(deviceId: String) {
        // Unknown or already disconnected ids are ignored. The device returns to discoveredDevices
        // with its old timestamp, so the next scan callback prunes it unless it was updated within
        // the last 5 s.
        connectedDevices.remove(deviceId)?.also { device ->
            device.delegate.disconnect()
            discoveredDevices[deviceId] = device
        }
    }

    /**
     * Connected devices are checked before discovered ones, and both lookups require an enabled
     * adapter.
     */
    override fun getDevice(deviceId: String): GattConnection = performCatching {
        (connectedDevices[deviceId] ?: discoveredDevices[deviceId])
            ?.delegate ?: throw DeviceNotFoundException(deviceId)
    }

    /**
     * Returns a copy, so later scan callbacks do not change the caller's list.
     */
    override fun getDiscoveredDevices(): List<BleDevice> = performCatching {
        discoveredDevices.map { it.value }.toList()
    }

    /**
     * Reads the adapter without performCatching, so a missing or disabled adapter yields a state
     * value instead of an exception.
     */
    override fun getAdapterState(): BluetoothAdapterState {
        val adapter = bluetoothAdapter

        return if (adapter != null) {
            BluetoothAdapterState(adapter.isEnabled, scanning)
        } else {
            BluetoothAdapterState(false, false)
        }
    }
}
