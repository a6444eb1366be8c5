/*
 * Buffers Flutter event-channel calls until a real sink is attached, then replays them in arrival
 * order. Each call first enqueues its event, storing an error as a KeyedEvent and end of stream as
 * the END marker, and then flushes. While a sink is present the buffer empties at once, so only
 * events sent while detached are held.
 */
package app.ble.channel;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class BufferedEventSink implements EventChannel.EventSink {
    private final int capacity;
    private final ArrayList<Object> buffer;
    private EventChannel.EventSink sink;
    private boolean closed;

    public BufferedEventSink(int capacity) {
        this.capacity = capacity;
        this.buffer = new ArrayList<>();
    }

    // Keeps at most `capacity` pending events, dropping the oldest one
    private final synchronized void enqueue(Object obj) {
        // Once endOfStream has run, later events are discarded without notice.
        if (!this.closed) {
            // Example with capacity 1 and no sink: success(true) then success(false) leaves only
            // false, which setSink later delivers.
            if (this.buffer.size() >= this.capacity) {
                this.buffer.remove(0);
            }
            this.buffer.add(obj);
        }
    }

    // Delivers pending events once a sink is attached
    private final synchronized void flush() {
        if (this.sink != null) {
            Iterator<Object> it = this.buffer.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (next instanceof EndOfStreamEvent) {
                    EventChannel.EventSink target = this.sink;
                    if (target != null) {
                        target.endOfStream();
                    }
                } else if (next instanceof KeyedEvent) {
                    EventChannel.EventSink target = this.sink;
                    if (target != null) {
                        target.error(((KeyedEvent) next).getCode(), ((KeyedEvent) next).getMessage(), ((KeyedEvent) next).getDetails());
                    }
                } else {
                    EventChannel.EventSink target = this.sink;
                    if (target != null) {
                        target.success(next);
                    }
                }
            }
            // Clearing after the loop ensures each buffered event is delivered only once.
            this.buffer.clear();
        }
    }

    @Override
    public void error(String code, String message, Object details) {
        enqueue(new KeyedEvent(code, message, details));
        flush();
    }

    @Override
    public void success(Object obj) {
        // A null success event is rejected here, while the error arguments may be null.
        Intrinsics.checkNotNullParameter(obj, "event");
        enqueue(obj);
        flush();
    }

    @Override
    public void endOfStream() {
        enqueue(EndOfStreamEvent.END);
        flush();
        // Closed is set only after the flush, so the END marker itself is still queued and sent.
        this.closed = true;
    }

    /**
     * Passing null detaches the sink so later events buffer again, and attaching a sink replays
     * whatever was held.
     */
    public final void setSink(EventChannel.EventSink eventSink) {
        sink = eventSink;
        flush();
    }
}
