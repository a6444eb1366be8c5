/*
 * Adapts the buffered sink to Flutter's stream-handler contract. onListen attaches the real sink
 * and replays any held events. onCancel detaches it, so later events are buffered again up to the
 * capacity given here.
 */
package app.ble.channel;

import io.flutter.plugin.common.EventChannel;

public class BufferedEventChannel implements EventChannel.StreamHandler {
    private BufferedEventSink sink;

    public BufferedEventChannel(int num) {
        this.sink = new BufferedEventSink(num);
    }

    @Override
    public void onCancel(Object arguments) {
        this.sink.setSink(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.sink.setSink(eventSink);
    }

    protected final BufferedEventSink getEventSink() {
        return this.sink;
    }
}
