/*
 * A single marker object that represents a buffered end-of-stream call.
 */
package app.ble.channel;

public final class EndOfStreamEvent {

    public static final EndOfStreamEvent END = new EndOfStreamEvent();

    private EndOfStreamEvent() {
    }
}
