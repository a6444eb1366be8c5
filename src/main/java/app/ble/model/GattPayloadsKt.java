package app.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import e.p;
import e.v.w;

import java.util.HashMap;

public final class GattPayloadsKt {
    /**
     * Each flag tests one BluetoothGattCharacteristic property bit: WRITE 8, WRITE_NO_RESPONSE 4,
     * READ 2, NOTIFY 16, INDICATE 32. For example, properties 0x1A gives write, read and notify.
     */
    public static final HashMap<String, ? extends Object> characteristicToPayload(BluetoothGattCharacteristic characteristic) {
        e.y.b.f_2.e(characteristic, "$this$toPayload");
        return w.c(p.a("uuid", characteristic.getUuid().toString()), p.a("supportWrite", (characteristic.getProperties() & 8) == 8), p.a("supportWriteNoResponse", (characteristic.getProperties() & 4) == 4), p.a("supportRead", (characteristic.getProperties() & 2) == 2), p.a("supportNotify", (characteristic.getProperties() & 16) == 16), p.a("supportIndicate", (characteristic.getProperties() & 32) == 32));
    }

    public static final HashMap<String, ? extends Object> serviceToPayload(BluetoothGattService service) {
        e.y.b.f_2.e(service, "$this$toPayload");
        // A service type of 0 is SERVICE_TYPE_PRIMARY. Any other type is reported as not primary.
        return w.c(p.a("uuid", service.getUuid().toString()), p.a("isPrimary", Boolean.valueOf(service.getType() == 0)));
    }
}
