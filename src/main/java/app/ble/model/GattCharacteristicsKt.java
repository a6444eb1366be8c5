package app.ble.model;

import android.bluetooth.BluetoothGattCharacteristic;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers on BluetoothGattCharacteristic.
 */
public final class GattCharacteristicsKt {
   // Property bit 4 marks support for writes without response.
   public static final boolean supportsWriteNoResponse(@NotNull BluetoothGattCharacteristic characteristic) {
      Intrinsics.checkNotNullParameter(characteristic, "characteristic");
      // For example, properties 0x0C (write plus write-no-response) give true.
      return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
   }
}
