package app.ble.channel;

/**
 * The buffered form of an error call. deviceId holds the error code, characteristicId the message,
 * and value the details.
 */
public final class KeyedEvent {
    private final String deviceId;
    private final String characteristicId;
    private final Object value;

    public KeyedEvent(String deviceId, String characteristicId, Object value) {
        this.deviceId = deviceId;
        this.characteristicId = characteristicId;
        this.value = value;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final Object getValue() {
        return this.value;
    }

    public final String getCharacteristicId() {
        return characteristicId;
    }
}
