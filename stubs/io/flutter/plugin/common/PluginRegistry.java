// Stand-in for the Flutter engine's embedding API: the listener type for permission results.
package io.flutter.plugin.common;

/**
 * Flutter's declares more nested listeners.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        /** True when this listener handled the request code. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
