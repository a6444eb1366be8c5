/*
 * Base for Robolectric tests that drive plugins through an Engine that discards what it prints:
 * call packs key-value pairs into a Dart method call, listen collects a channel's events, success
 * and assertError check the Dart.Reply, and the phone closes after each test.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The plugins attached to the stand-in engine, as example/ attaches them, with Dart's calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    /**
     * JUnit builds a new instance for each test, so no engine state carries over between tests.
     */
    protected Engine engine = new Engine(new PrintStream(OutputStream.nullOutputStream()));
    protected Phone phone = engine.phone;

    @After
    public void closePhone() {
        phone.close();
    }

    /** Calls method with arguments given as key, value, key, value... */
    protected Dart.Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Reads the pairs two at a time: ("id", 3, "enabled", true) gives {id=3, enabled=true},
        // and a lone trailing key throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return engine.dart.call(channel, method, arguments);
    }

    protected List<Object> listen(String channel) {
        return engine.dart.listen(channel);
    }

    protected static void assertError(String code, Dart.Reply reply) {
        assertTrue("answered", reply.answered);
        assertEquals(reply.message, code, reply.code);
    }

    /** The band with the highest level, which must be above zero. */
    protected static int loudest(byte[] spectrum) {
        int loudest = 0;
        for (int band = 0; band < spectrum.length; band++) {
            // Strict greater-than keeps the earliest band on a tie: {0, 5, 9, 9} gives 2.
            loudest = spectrum[band] > spectrum[loudest] ? band : loudest;
        }
        // An all-zero spectrum leaves band 0 and fails here.
        assertTrue(spectrum[loudest] > 0);
        return loudest;
    }

    protected static Object success(Dart.Reply reply) {
        assertTrue("answered", reply.answered);
        assertEquals(reply.message, null, reply.code);
        assertFalse("implemented", reply.notImplemented);
        return reply.value;
    }
}
