/*
 * Routes every call on the main method channel to one of three handlers, each built around the
 * same BleManager. It asks each handler in list order whether it lists the call's method. If none
 * does, or more than one does, the call gets a not-implemented reply.
 */
package ble.plugin;

import android.content.Context;

import ble.handlers.BleDeviceHandler;
import ble.handlers.BleHandler;
import ble.handlers.BluetoothAdapterHandler;
import ble.handlers.DiscoveryHandler;
import app.ble.scan.BleManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.List;

/**
 * Dispatches BLE method calls to the handler that supports them.
 */
public final class BleMethodDispatcher implements MethodChannel.MethodCallHandler {

    private final List<BleHandler> handlers;

    public BleMethodDispatcher(Context context, BleManager bleManager) {
        handlers = CollectionsKt.listOf(
                new BluetoothAdapterHandler(bleManager),
                new DiscoveryHandler(bleManager),
                new BleDeviceHandler(context, bleManager)
        );
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The call is handled only when exactly one handler supports it.
        BleHandler handler = null;
        boolean found = false;
        BleHandler match = null;
        Iterator<BleHandler> iterator = this.handlers.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                if (found) {
                    handler = match;
                }
                break;
            }
            BleHandler next = iterator.next();
            if (!next.canHandle(call)) {
                continue;
            }
            // On a second match the loop breaks before the end-of-list branch can assign handler,
            // which is how a duplicate leaves handler null.
            if (found) {
                break;
            }
            found = true;
            match = next;
        }
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else {
            // On the Dart side, notImplemented surfaces as a MissingPluginException.
            result.notImplemented();
        }
    }
}
