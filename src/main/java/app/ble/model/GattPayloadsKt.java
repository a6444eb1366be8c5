package app.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class GattPayloadsKt {
    /**
     * Each flag tests one BluetoothGattCharacteristic property bit: WRITE 8, WRITE_NO_RESPONSE 4,
     * READ 2, NOTIFY 16, INDICATE 32. For example, properties 0x1A gives write, read and notify.
     */
    public static final HashMap<String, ? extends Object> characteristicToPayload(BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(characteristic, "$this$toPayload");
        return MapsKt.hashMapOf(TuplesKt.to("uuid", characteristic.getUuid().toString()), TuplesKt.to("supportWrite", (characteristic.getProperties() & 8) == 8), TuplesKt.to("supportWriteNoResponse", (characteristic.getProperties() & 4) == 4), TuplesKt.to("supportRead", (characteristic.getProperties() & 2) == 2), TuplesKt.to("supportNotify", (characteristic.getProperties() & 16) == 16), TuplesKt.to("supportIndicate", (characteristic.getProperties() & 32) == 32));
    }

    public static final HashMap<String, ? extends Object> serviceToPayload(BluetoothGattService service) {
        Intrinsics.checkNotNullParameter(service, "$this$toPayload");
        // A service type of 0 is SERVICE_TYPE_PRIMARY. Any other type is reported as not primary.
        return MapsKt.hashMapOf(TuplesKt.to("uuid", service.getUuid().toString()), TuplesKt.to("isPrimary", Boolean.valueOf(service.getType() == 0)));
    }
}
