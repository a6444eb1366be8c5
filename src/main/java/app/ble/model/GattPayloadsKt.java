/*
 * Converts platform GATT characteristics and services into maps for Flutter, reporting UUIDs as
 * strings and capabilities as booleans.
 */
package app.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class GattPayloadsKt {
    public static final HashMap<String, ? extends Object> characteristicToPayload(BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        // Each support flag tests one property bit on its own. A characteristic whose properties
        // set only the read and notify bits reports supportRead and supportNotify as true and the
        // other three as false.
        return MapsKt.hashMapOf(TuplesKt.to("uuid", characteristic.getUuid().toString()), TuplesKt.to("supportWrite", (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0), TuplesKt.to("supportWriteNoResponse", (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0), TuplesKt.to("supportRead", (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0), TuplesKt.to("supportNotify", (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0), TuplesKt.to("supportIndicate", (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0));
    }

    public static final HashMap<String, ? extends Object> serviceToPayload(BluetoothGattService service) {
        Intrinsics.checkNotNullParameter(service, "service");
        // Any type other than SERVICE_TYPE_PRIMARY is reported as not primary.
        return MapsKt.hashMapOf(TuplesKt.to("uuid", service.getUuid().toString()), TuplesKt.to("isPrimary", service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }
}
