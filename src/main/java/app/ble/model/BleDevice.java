/*
 * Holds one scanned device: its connection delegate, fixed manufacturer data, and a name, signal
 * strength and last-update time that setters can change. Equality and hashing cover all five
 * fields. toMap produces the flat string map that the scan channel sends to Flutter.
 */
package app.ble.model;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class BleDevice {
    private final GattConnection delegate;
    private final String manufacturerData;
    private String name;
    private long lastUpdatedTime;
    private int rssi;

    /**
     * The three reference arguments must be non-null, and the two numbers are stored as given.
     */
    public BleDevice(GattConnection bleDeviceDelegate, String manufacturerData, String name, long lastUpdatedTime, int rssi) {
        Intrinsics.checkNotNullParameter(bleDeviceDelegate, "bleDeviceDelegate");
        Intrinsics.checkNotNullParameter(manufacturerData, "manufacturerData");
        Intrinsics.checkNotNullParameter(name, "name");
        delegate = bleDeviceDelegate;
        this.manufacturerData = manufacturerData;
        this.name = name;
        this.lastUpdatedTime = lastUpdatedTime;
        this.rssi = rssi;
    }

    public final GattConnection getDelegate() {
        return this.delegate;
    }

    public final long getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    public final String getName() {
        return this.name;
    }

    public final int getRssi() {
        return this.rssi;
    }

    public final void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is equal at once. Otherwise the other object must be a BleDevice that
        // matches on every field, including the mutable name, time and rssi.
        if (this != other) {
            if (other instanceof BleDevice) {
                BleDevice bleDevice = (BleDevice) other;
                if (Intrinsics.areEqual(delegate, bleDevice.delegate) && Intrinsics.areEqual(manufacturerData, bleDevice.manufacturerData) && Intrinsics.areEqual(name, bleDevice.name) && this.lastUpdatedTime == bleDevice.lastUpdatedTime && this.rssi == bleDevice.rssi) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final void setName(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.name = value;
    }

    public final void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public final HashMap<String, String> toMap() {
        // Every value is a string: the id is the delegate device's address, and rssi is written in
        // decimal, so -67 becomes "-67". lastUpdatedTime is not included.
        return MapsKt.hashMapOf(TuplesKt.to("id", this.delegate.getDevice().getAddress()), TuplesKt.to("name", this.name), TuplesKt.to("manufacturerData", manufacturerData), TuplesKt.to("rssi", String.valueOf(this.rssi)));
    }

    @Override
    public int hashCode() {
        GattConnection gattConnection = this.delegate;
        // A null field contributes 0, and each step multiplies the running value by 31 before
        // adding the next field's hash.
        int result = (gattConnection != null ? gattConnection.hashCode() : 0) * 31;
        String data = this.manufacturerData;
        int nameHash = 0;
        int hashCode = (result + (data != null ? data.hashCode() : 0)) * 31;
        String currentName = this.name;
        if (currentName != null) {
            nameHash = currentName.hashCode();
        }
        long time = this.lastUpdatedTime;
        // The long time is folded into an int by XOR of its upper and lower halves, so a time of 5
        // gives 5. Because name, rssi and time are mutable, the hash changes when one of their
        // setters runs.
        return ((((hashCode + nameHash) * 31) + ((int) (time ^ (time >>> 32)))) * 31) + this.rssi;
    }

    @Override
    public String toString() {
        return "SpBleDevice(bleDeviceDelegate=" + this.delegate + ", manufacturerData=" + this.manufacturerData + ", name=" + this.name + ", lastUpdatedTime=" + this.lastUpdatedTime + ", rssi=" + this.rssi + ")";
    }
}
