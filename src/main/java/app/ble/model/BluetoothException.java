/*
 * Unchecked base error that carries a string code beside its message, so callers can branch on the
 * code rather than the text.
 */
package app.ble.model;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public class BluetoothException extends RuntimeException {
    @NotNull
    private final String code;

    @NotNull
    public final String getCode() {
        return code;
    }

    public BluetoothException(@NotNull String code, @NotNull String message) {
        super(message);
        // A null code or message makes these checks throw NullPointerException before the code is
        // stored.
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }
}
