/*
 * Immutable value that pairs the adapter's availability flag with its discovery flag and compares
 * by value.
 */
package app.ble.model;

public final class BluetoothAdapterState {
    private final boolean available;

    private final boolean discovering;

    public final boolean isAvailable() {
        return available;
    }

    public final boolean isDiscovering() {
        return discovering;
    }

    public BluetoothAdapterState( boolean available, boolean discovering) {
        this.available = available;
        this.discovering = discovering;
    }

    public String toString() {
        return "BluetoothAdapterState(available=" + available + ", discovering=" + discovering + ")";
    }

    /**
     * The hash ranges from 0 to 32: available true and discovering false give 1 * 31 + 0 = 31, and
     * both true give 1 * 31 + 1 = 32.
     */
    public int hashCode() {
        int result = available ? 1 : 0;
        return result * 31 + (discovering ? 1 : 0);
    }

    /**
     * Two states are equal when both flags match; the identity check short-circuits comparison
     * with itself, and any non-state argument, including null, is unequal.
     */
    public boolean equals( Object other) {
        if (this != other) {
            if (other instanceof BluetoothAdapterState) {
                BluetoothAdapterState state = (BluetoothAdapterState)other;
                if (available == state.available && discovering == state.discovering) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
