/*
 * Plays the Dart side of the platform channels for a scripted run. call and listen send through
 * the shared messenger, then drain the main looper, so that replies and events the plugins post
 * there arrive before they return. Replies land in a Reply and events in a list, and each is also
 * printed through format. format orders map keys and writes bytes in hex, so the output repeats
 * exactly. A reply a plugin sends later from another thread only shows up after a later idle.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a Flutter app's Dart code does on the channels: it calls methods and listens to event
 * channels, through the stand-in engine's messenger, and prints every reply and event.
 */
public final class Dart {
    /**
     * Engine hands this messenger to every plugin binding, so the plugins register their handlers
     * on it and Dart sends through it.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    private final PrintStream out;

    public Dart(PrintStream out) {
        this.out = out;
    }

    /** A method call's reply: a value, an error with its code and message, or not implemented. */
    public final class Reply implements MethodChannel.Result {
        /**
         * Used only to label printed lines and the double-answer message.
         */
        private final String method;
        /**
         * Set by whichever of success, error or notImplemented comes first, so a caller can test
         * whether the plugin has replied yet.
         */
        public boolean answered;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        Reply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            answer();
            value = result;
            out.println(method + " -> " + format(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer();
            code = errorCode;
            message = errorMessage;
            out.println(method + " -> error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
            out.println(method + " -> not implemented");
        }

        /**
         * A second answer throws before any field is written, so the first answer's fields stay
         * and a plugin that replies twice fails the run.
         */
        private void answer() {
            if (answered) {
                throw new IllegalStateException(method + " was answered twice");
            }
            answered = true;
        }
    }

    /** Calls method on channel; the reply may come later, as the phone acts. */
    public Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply(method);
        messenger.send(channel, new MethodCall(method, arguments), reply);
        // Runs what the handler posted to the main thread, so a reply given from a posted task is
        // already in the Reply when call returns.
        idle();
        return reply;
    }

    /** Listens on an event channel; the list receives each event, errors as "error CODE: MESSAGE". */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        // The null is the argument passed to the stream handler's onListen, and a false result is
        // printed as no such channel.
        boolean listening = messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
                out.println("event " + channel + " " + format(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors share the list with events as text, so an error looks the same as a
                // success event carrying that exact string.
                events.add("error " + errorCode + ": " + errorMessage);
                out.println("event " + channel + " error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void endOfStream() {
                // End of stream is only printed and adds nothing to the list, so the list looks
                // the same as that of a stream still open.
                out.println("event " + channel + " end of stream");
            }
        });
        if (!listening) {
            out.println("listen " + channel + " -> no such channel");
        }
        idle();
        return events;
    }

    /** Runs what the plugins posted to the main thread. */
    public static void idle() {
        // Runs every task on the main looper that is due now, including tasks those tasks post,
        // but leaves the clock alone, so delayed posts wait for Phone.sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Maps in key order and byte arrays in hex, so that a run prints the same each time. */
    static String format(Object value) {
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            // TreeMap sorts by natural key order, so {b: 1, a: 2} prints as {a: 2, b: 1}. Keys of
            // mixed types, or a null key, throw instead.
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                // The builder holds only the opening brace until the first entry, so the length
                // test puts a separator before every entry but the first.
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(format(entry.getValue()));
            }
            return text.append("}").toString();
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(format(item));
            }
            return items.toString();
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("0x");
            for (byte b : (byte[]) value) {
                // %02x on a byte prints its unsigned value, so the bytes {1, -1} give 0x01ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        // Strings are quoted to tell "1" from 1. null prints as null.
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
