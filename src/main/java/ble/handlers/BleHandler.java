/*
 * Base for the method call handlers: each is built with the method names it serves, and canHandle
 * tells the dispatcher whether a call's method is one of them.
 */
package ble.handlers;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.ArraysKt;

public abstract class BleHandler implements MethodChannel.MethodCallHandler {

    private final String[] supportedMethodNames;

    public BleHandler(String[] supportedMethodNames) {
        this.supportedMethodNames = supportedMethodNames;
    }

    public final boolean canHandle(MethodCall call) {
        return ArraysKt.contains(this.supportedMethodNames, call.method);
    }
}
