/*
 * Error with a fixed code and a caller-supplied message, raised when notification setup fails.
 */
package app.ble.model;

import org.jetbrains.annotations.NotNull;

public final class NotificationException extends BluetoothException {
    public NotificationException(@NotNull String message) {
        super("10008", message);
    }
}
