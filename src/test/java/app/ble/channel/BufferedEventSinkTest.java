/*
 * Tests the replay rules of BufferedEventSink with a target that records every success, error and
 * end as a string. Events sent while no target is attached wait in a buffer of the given capacity,
 * and a target that is attached later receives them first, oldest first.
 */
package app.ble.channel;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.EventChannel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BufferedEventSinkTest {
    private final List<String> received = new ArrayList<>();
    private final EventChannel.EventSink target = new EventChannel.EventSink() {
        @Override
        public void success(Object event) {
            received.add(String.valueOf(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            received.add("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void endOfStream() {
            received.add("end");
        }
    };

    @Test
    public void withoutATargetOnlyTheNewestEventsUpToCapacityWait() {
        // With capacity 2, "a" is pushed out by the two newer events. An error counts as an event
        // and keeps its place in the order.
        BufferedEventSink sink = new BufferedEventSink(2);
        sink.success("a");
        sink.error("10008", "failed", null);
        sink.success("c");
        sink.setSink(target);
        assertEquals(List.of("error 10008 failed", "c"), received);
        sink.success("d");
        assertEquals(List.of("error 10008 failed", "c", "d"), received);
    }

    @Test
    public void aDetachedTargetMissesNothingThatItsReplayHolds() {
        // "a" went to the attached target as it happened and is not replayed. While detached, "c"
        // pushes out "b" from the single slot.
        BufferedEventSink sink = new BufferedEventSink(1);
        sink.setSink(target);
        sink.success("a");
        sink.setSink(null);
        sink.success("b");
        sink.success("c");
        sink.setSink(target);
        assertEquals(List.of("a", "c"), received);
    }

    @Test
    public void endOfStreamIsReplayedAndEndsTheStream() {
        BufferedEventSink sink = new BufferedEventSink(1);
        // After endOfStream, "late" is dropped, and a target attached later receives only the end.
        sink.endOfStream();
        sink.success("late");
        sink.setSink(target);
        assertEquals(List.of("end"), received);
    }
}
