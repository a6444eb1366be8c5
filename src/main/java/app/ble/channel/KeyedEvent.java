/*
 * Holds the three arguments of an error call unchanged, so the sink can replay them later in the
 * same order. None of the three arguments is checked for null.
 */
package app.ble.channel;

/**
 * The buffered form of an error call.
 */
public final class KeyedEvent {
    private final String code;
    private final String message;
    private final Object details;

    public KeyedEvent(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }

    public final String getMessage() {
        return message;
    }
}
