/*
 * Wraps one device's GATT client connection, turning the platform's asynchronous callbacks into
 * one-shot or registered callbacks and typed BluetoothException errors. connect creates or reuses
 * the client; gattCallback then updates the connected and servicesDiscovered flags, starts service
 * discovery once connected, and fires the stored callbacks. Public operations pass through
 * requireDeviceConnected, then withService and withCharacteristic, so each lookup failure surfaces
 * as its own exception before any GATT call is made. The fields are shared between the caller's
 * thread and the platform callback thread without synchronization; only write results are handed
 * to the main looper.
 */
package app.ble.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import app.ble.callback.CharacteristicListener;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GattConnection {
  private final BluetoothDevice device;
  /**
   * True from a connected state report until either a disconnected report or a disconnect() call.
   */
  private boolean connected;
  /**
   * Null before connect, after close(), and when connectGatt returned null.
   */
  private BluetoothGatt gatt;
  /**
   * Assigned only in onServicesDiscovered; getServices refuses to answer until it is true.
   */
  private boolean servicesDiscovered;

  /**
   * Notified through setConnected on every connected or disconnected report, but not by
   * disconnect(), which writes the flag directly.
   */
  @Nullable
  private Function1<? super Boolean, Unit> connectionCallback;
  @Nullable
  private CharacteristicListener characteristicListener;
  @Nullable
  private Function1<? super Boolean, Unit> servicesDiscoveredCallback;
  /**
   * One-shot: stored by connect and cleared after the first connection state report.
   */
  @Nullable
  private Function1<? super Integer, Unit> connectCallback;
  /**
   * Pending descriptor-write completions keyed by descriptor UUID string; each entry is removed
   * when its write reports back, and a second put for the same UUID replaces the first.
   */
  @NotNull
  private final Map<String, Function1<Integer, Unit>> descriptorCallbacks = new LinkedHashMap<>();

  /**
   * One-shot: cleared after the first RSSI result, and a new readRemoteRssi call replaces one that
   * is still pending.
   */
  @Nullable
  private Function1<? super Integer, Unit> rssiCallback;
  /**
   * Pending write completions keyed by the written bytes in the format onCharacteristicWrite
   * builds; an entry is removed on its first match.
   */
  @NotNull
  private final Map<String, Consumer<Integer>> writeCallbacks = new LinkedHashMap<>();
  /**
   * Write completions are posted here so that they run on the main thread rather than on the
   * callback thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());


  /**
   * Platform callback shared by every client that connect creates; its methods read and clear the
   * pending callbacks above.
   */
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    public void onCharacteristicChanged(@NotNull BluetoothGatt gatt, @NotNull BluetoothGattCharacteristic characteristic) {
      Intrinsics.checkNotNullParameter(gatt, "gatt");
      Intrinsics.checkNotNullParameter(characteristic, "characteristic");
      super.onCharacteristicChanged(gatt, characteristic);
      // Each notification is forwarded with the device address and the service and characteristic
      // UUID strings; with no listener set it is dropped.
      CharacteristicListener it = characteristicListener;
      if (it != null) {
        String address = device.getAddress();
        Intrinsics.checkNotNullExpressionValue(address, "device.address");
        String serviceUuid = characteristic.getService().getUuid().toString();
        Intrinsics.checkNotNullExpressionValue(serviceUuid, "characteristic.service.uuid.toString()");
        String characteristicUuid = characteristic.getUuid().toString();
        Intrinsics.checkNotNullExpressionValue(characteristicUuid, "characteristic.uuid.toString()");
        byte[] value = characteristic.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "characteristic.value");
        it.onValueChanged(address, serviceUuid, characteristicUuid, value);
      }

    }

    public void onCharacteristicWrite(@Nullable BluetoothGatt gatt, @NotNull BluetoothGattCharacteristic characteristic, final int status) {
      Intrinsics.checkNotNullParameter(characteristic, "characteristic");
      super.onCharacteristicWrite(gatt, characteristic, status);
      byte[] value = characteristic.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "characteristic.value");
      // Pending write callbacks are keyed by the written bytes joined without separator.
      String key = ArraysKt.joinToString(value, "", "", "", -1, "...", null);
      // Removing before posting consumes the entry once; for example the bytes {1, -2} give the
      // key "1-2", and the limit of -1 means the join is never truncated.
      final Consumer<Integer> callback = writeCallbacks.remove(key);
      // The status is captured for the main thread; when no entry matched, the posted runnable
      // does nothing.
      handler.post(new Runnable() {
        public final void run() {
          if (callback != null) {
            callback.accept(status);
          }
        }
      });
    }

    // The first state report after connect goes to its callback with the raw status, after the
    // flag and client updates below.
    public void onConnectionStateChange(@NotNull BluetoothGatt gatt, int status, int newState) {
      Intrinsics.checkNotNullParameter(gatt, "gatt");
      super.onConnectionStateChange(gatt, status, newState);
      // Other states only report status.
      switch(newState) {
      // The connection callback hears of the disconnect before the client is released.
      case BluetoothProfile.STATE_DISCONNECTED:
         GattConnection.this.setConnected(false);
         close();
         break;
      case BluetoothProfile.STATE_CONNECTED:
         GattConnection.this.setConnected(true);
         // The discovery result arrives later in onServicesDiscovered.
         gatt.discoverServices();
      }

      // Any failing status also releases the client; when the disconnected branch has already
      // closed it, close finds gatt null and does nothing more.
      if (status != BluetoothGatt.GATT_SUCCESS) {
         close();
      }

      Function1<? super Integer, Unit> callback = connectCallback;
      if (callback != null) {
         callback.invoke(status);
      }

      // Clearing the callback keeps later reports, such as a remote disconnect, from reaching the
      // caller of connect.
      connectCallback = null;
    }

    public void onDescriptorWrite(@Nullable BluetoothGatt gatt, @NotNull BluetoothGattDescriptor descriptor, int status) {
      Intrinsics.checkNotNullParameter(descriptor, "descriptor");
      super.onDescriptorWrite(gatt, descriptor, status);
      // A completion is matched by descriptor UUID; a write for a descriptor with no pending entry
      // is ignored.
      Function1<Integer, Unit> callback = descriptorCallbacks.remove(descriptor.getUuid().toString());
      if (callback != null) {
         callback.invoke(status);
      }

   }

    public void onReadRemoteRssi(@Nullable BluetoothGatt gatt, int rssi, int status) {
      super.onReadRemoteRssi(gatt, rssi, status);
      // The RSSI value is passed on without checking status, so a failed read still reaches the
      // callback.
      Function1<? super Integer, Unit> callback = rssiCallback;
      if (callback != null) {
         callback.invoke(rssi);
      }

      rssiCallback = null;
    }

    public void onServicesDiscovered(@NotNull BluetoothGatt gatt, int status) {
      Intrinsics.checkNotNullParameter(gatt, "gatt");
      super.onServicesDiscovered(gatt, status);
      // Status 0 is BluetoothGatt.GATT_SUCCESS; any other status resets the flag to false.
      servicesDiscovered = status == 0;
      // The discovery callback stays registered and fires on every discovery result, with false on
      // failure.
      Function1<? super Boolean, Unit> callback = servicesDiscoveredCallback;
      if (callback != null) {
         callback.invoke(isServicesDiscovered());
      }

    }
  };

  public GattConnection(@NotNull BluetoothDevice device) {
    this.device = device;
  }

  /**
   * Connection state changes from the platform callback pass through here so that
   * connectionCallback sees each one.
   */
  private final void setConnected(boolean value) {
    connected = value;
    Function1<? super Boolean, Unit> callback = connectionCallback;
    if (callback != null) {
      callback.invoke(value);
    }

  }

  /**
   * Throws CharacteristicNotFoundException when the service lacks the id; UUID.fromString throws
   * IllegalArgumentException first if the id is malformed.
   */
  private final void withCharacteristic(BluetoothGattService service, String characteristicId, Function1<? super BluetoothGattCharacteristic, Unit> callback) {
    BluetoothGattCharacteristic cha = service.getCharacteristic(UUID.fromString(characteristicId));
    if (cha != null) {
      callback.invoke(cha);
      return;
    }

    String address = device.getAddress();
    Intrinsics.checkNotNullExpressionValue(address, "device.address");
    String serviceUuid = service.getUuid().toString();
    Intrinsics.checkNotNullExpressionValue(serviceUuid, "service.uuid.toString()");
    throw new CharacteristicNotFoundException(address, serviceUuid, characteristicId);
  }

  // Runs the callback only while a GATT client exists and the device is connected.
  private final <T> T requireDeviceConnected(Function1<? super BluetoothGatt, ? extends T> callback) {
    // Both a live client and the flag are required: close() nulls gatt without clearing connected,
    // so a failed connection still counts as unconnected here.
    BluetoothGatt current = gatt;
    if (!(current != null && connected)) {
      current = null;
    }

    if (current != null) {
      T returnValue = callback.invoke(current);
      // A null result from the callback is also reported as DeviceNotConnectedException, which is
      // why the callers return Unit or a list.
      if (returnValue != null) {
        return returnValue;
      }
    }

    String address = device.getAddress();
    Intrinsics.checkNotNullExpressionValue(address, "device.address");
    throw new DeviceNotConnectedException(address);
  }

  /**
   * Same pattern for services: an unknown service id, or a null result from the callback, raises
   * ServiceNotFoundException.
   */
  private final <T> T withService(BluetoothGatt gatt, String serviceId, Function1<? super BluetoothGattService, ? extends T> callback) {
    BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
    T returnValue;
    if (service != null) {
      returnValue = callback.invoke(service);
      if (returnValue != null) {
        return returnValue;
      }
    }

    String address = device.getAddress();
    Intrinsics.checkNotNullExpressionValue(address, "device.address");
    throw new ServiceNotFoundException(address, serviceId);
  }

  /**
   * When enabling, also writes the enable value to the configuration descriptor, and completer
   * runs once onDescriptorWrite reports, whatever its status; completer is reached only through
   * that descriptor write.
   */
  public final void setCharacteristicNotification(@NotNull final String serviceId, @NotNull final String characteristicId, final boolean enable, @NotNull final Function0<Unit> completer) {
    Intrinsics.checkNotNullParameter(serviceId, "serviceId");
    Intrinsics.checkNotNullParameter(characteristicId, "characteristicId");
    Intrinsics.checkNotNullParameter(completer, "completer");
    requireDeviceConnected(new Function1<BluetoothGatt, Unit>() {
      public final Unit invoke(final BluetoothGatt gatt) {
         Intrinsics.checkNotNullParameter(gatt, "gatt");
         GattConnection.this.withService(gatt, serviceId, new Function1<BluetoothGattService, Unit>() {
            public final Unit invoke(BluetoothGattService service) {
               Intrinsics.checkNotNullParameter(service, "service");
               GattConnection.this.withCharacteristic(service, characteristicId, new Function1<BluetoothGattCharacteristic, Unit>() {
                  public final Unit invoke(final BluetoothGattCharacteristic characteristic) {
                     Intrinsics.checkNotNullParameter(characteristic, "characteristic");
                     boolean result = gatt.setCharacteristicNotification(characteristic, enable);
                     // The descriptor is written only when enabling and the local registration
                     // succeeded; otherwise result alone decides whether to throw.
                     boolean shouldWriteDescriptor = enable & result;
                     if (shouldWriteDescriptor) {
                        // Client Characteristic Configuration descriptor
                        GattConnection.this.descriptorCallbacks.put("00002902-0000-1000-8000-00805f9b34fb", new Function1<Integer, Unit>() {
                           public final Unit invoke(Integer it) {
                              completer.invoke();
                              return Unit.INSTANCE;
                           }
                        });
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        // Throws NullPointerException if the characteristic has no such
                        // descriptor.
                        Intrinsics.checkNotNullExpressionValue(descriptor, "descriptor");
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        result = gatt.writeDescriptor(descriptor);
                     }

                     // A false return from either the local registration or the descriptor write
                     // request raises NotificationException on the caller's thread.
                     if (!result) {
                        throw new NotificationException("can't enable/disable characteristic notification");
                     }
                     return Unit.INSTANCE;
                  }
               });
               return Unit.INSTANCE;
            }
         });
         return Unit.INSTANCE;
      }
   });
  }

  /**
   * The callback reports only whether the write request was accepted for sending, not the remote
   * outcome.
   */
  public final void writeCharacteristic(@NotNull final String serviceId, @NotNull final String characteristicId, @Nullable final byte[] value, @NotNull final Consumer<Boolean> callback) {
    Intrinsics.checkNotNullParameter(serviceId, "serviceId");
    Intrinsics.checkNotNullParameter(characteristicId, "characteristicId");
    Intrinsics.checkNotNullParameter(callback, "callback");
    requireDeviceConnected(new Function1<BluetoothGatt, Unit>() {
      public final Unit invoke(final BluetoothGatt gatt) {
         Intrinsics.checkNotNullParameter(gatt, "gatt");
         GattConnection.this.withService(gatt, serviceId, new Function1<BluetoothGattService, Unit>() {
            public final Unit invoke(BluetoothGattService service) {
               Intrinsics.checkNotNullParameter(service, "service");
               GattConnection.this.withCharacteristic(service, characteristicId, new Function1<BluetoothGattCharacteristic, Unit>() {
                  public final Unit invoke(BluetoothGattCharacteristic characteristic) {
                     Intrinsics.checkNotNullParameter(characteristic, "characteristic");
                     characteristic.setValue(value);
                     // A characteristic that has the write-no-response property bit gets
                     // WRITE_TYPE_NO_RESPONSE; any other gets acknowledged writes.
                     characteristic.setWriteType(GattCharacteristicsKt.supportsWriteNoResponse(characteristic) ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                     boolean result = gatt.writeCharacteristic(characteristic);
                     callback.accept(result);
                     return Unit.INSTANCE;
                  }
               });
               return Unit.INSTANCE;
            }
         });
         return Unit.INSTANCE;
      }
   });
  }

  /**
   * The connected flag is left untouched; calling this twice does nothing more, since gatt is
   * already null.
   */
  public final void close() {
    BluetoothGatt current = gatt;
    if (current != null) {
      current.close();
    }

    gatt = null;
  }

  /**
   * The callback receives the status of the first connection state report, or -1 at once when no
   * client could be created.
   */
  public final void connect(@NotNull Context context, @NotNull Function1<? super Integer, Unit> callback) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(callback, "callback");
    BluetoothGatt current = gatt;
    // An existing client is reused when its connect() returns true. Otherwise it is closed and a
    // new client is created.
    boolean needsNewGatt = current != null ? !current.connect() : true;

    if (needsNewGatt) {
      close();
      // The transport argument exists from API 23.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Passing false for autoConnect asks for a direct connection attempt rather than a
        // background one.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
      } else {
        gatt = device.connectGatt(context, false, gattCallback);
      }
    }

    // A new connect replaces any callback still pending from an earlier one.
    if (gatt != null) {
      connectCallback = callback;
    } else {
      callback.invoke(-1);
    }
  }

  /**
   * Only requests disconnection: the client stays open until onConnectionStateChange reports
   * disconnected and closes it, and the flag is cleared here without notifying connectionCallback.
   */
  public final void disconnect() {
    BluetoothGatt current = gatt;
    if (current != null) {
      current.disconnect();
    }

    connected = false;
  }

  @NotNull
  public final List<BluetoothGattCharacteristic> getCharacteristics(@NotNull final String serviceId) {
    Intrinsics.checkNotNullParameter(serviceId, "serviceId");
    List<BluetoothGattCharacteristic> characteristics = requireDeviceConnected(new Function1<BluetoothGatt, List<BluetoothGattCharacteristic>>() {
      @NotNull
      public final List<BluetoothGattCharacteristic> invoke(BluetoothGatt gatt) {
         Intrinsics.checkNotNullParameter(gatt, "gatt");
         return GattConnection.this.withService(gatt, serviceId, new Function1<BluetoothGattService, List<BluetoothGattCharacteristic>>() {
            @NotNull
            public final List<BluetoothGattCharacteristic> invoke(BluetoothGattService service) {
               Intrinsics.checkNotNullParameter(service, "service");
               return service.getCharacteristics();
            }
         });
      }
   });
    Intrinsics.checkNotNullExpressionValue(characteristics, "requireDeviceConnected {…s\n            }\n        }");
    return characteristics;
  }

  public final boolean isConnected() {
    return connected;
  }

  @NotNull
  public final BluetoothDevice getDevice() {
    return device;
  }

  public final boolean isServicesDiscovered() {
    return servicesDiscovered;
  }

  @NotNull
  public final List<BluetoothGattService> getServices() {
    // Besides a connection, this needs a successful discovery result; before one, it throws a
    // BluetoothException with code "10012".
    List<BluetoothGattService> services = requireDeviceConnected(new Function1<BluetoothGatt, List<BluetoothGattService>>() {
      @NotNull
      public final List<BluetoothGattService> invoke(BluetoothGatt gatt) {
         Intrinsics.checkNotNullParameter(gatt, "gatt");
         if (!isServicesDiscovered()) {
            throw new BluetoothException("10012", "service discovery still uncompleted.");
         } else {
            return gatt.getServices();
         }
      }
   });
    Intrinsics.checkNotNullExpressionValue(services, "requireDeviceConnected {… uncompleted.\")\n        }");
    return services;
  }

  /**
   * Replaces any earlier listener; this class offers no way to clear it.
   */
  public final void setCharacteristicListener(@NotNull CharacteristicListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    characteristicListener = listener;
  }

  public final void setConnectionCallback(@NotNull Function1<? super Boolean, Unit> consumer) {
    Intrinsics.checkNotNullParameter(consumer, "consumer");
    connectionCallback = consumer;
  }

  public final void setServicesDiscoveredCallback(@NotNull Function1<? super Boolean, Unit> consumer) {
    Intrinsics.checkNotNullParameter(consumer, "consumer");
    servicesDiscoveredCallback = consumer;
  }

  /**
   * The callback is stored before the request, and the result arrives through onReadRemoteRssi. A
   * false return is still a non-null Boolean, so no exception follows and the callback stays
   * pending.
   */
  public final void readRemoteRssi(@NotNull final Function1<? super Integer, Unit> callback) {
    Intrinsics.checkNotNullParameter(callback, "callback");
    this.requireDeviceConnected(new Function1<BluetoothGatt, Boolean>() {
      public final Boolean invoke(BluetoothGatt gatt) {
         Intrinsics.checkNotNullParameter(gatt, "gatt");
         rssiCallback = callback;
         return gatt.readRemoteRssi();
      }
   });
  }
}
