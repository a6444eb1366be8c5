/*
 * Replays a script inside one Robolectric test. main passes the script path through a system
 * property, runs the test with JUnit and exits 0 or 1. The test builds one Engine and echoes every
 * non-blank line. Lines starting with # are skipped. Each other line has its saved variables
 * substituted, is split into tokens and is dispatched on its first word to Dart or Phone. A call
 * ending in >name saves its reply for $name in later lines. After the last line the phone closes
 * its media store.
 */
package example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the plugins as a Flutter app would, under Robolectric (the Android host), and replays a
 * script of what the app's Dart code and the phone do, printing each reply and event. Run it as
 * {@code mvn -q test-compile exec:exec -Dscript=example/ble.script}.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * A token is a run of non-space characters that may hold one quoted part with spaces, as
     * url="a b" or "My Tag". Any other token is a plain non-space run. Quotes stay in the token
     * until text strips them.
     */
    private static final Pattern TOKEN = Pattern.compile("[^\\s\"]*\"[^\"]*\"\\S*|\\S+");
    /**
     * Matches $ followed by word characters, as $id.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)");

    /**
     * Filled only by call lines ending in >name. Each value is stored as the String.valueOf text
     * of the reply value.
     */
    private final Map<String, String> variables = new HashMap<>();

    public static void main(String[] args) {
        // The script path is required; with no argument args[0] throws before the test runs.
        System.setProperty("example.script", args[0]);
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 when any failure was reported, after its trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void replay() throws Exception {
        Engine engine = new Engine(System.out);
        // The path comes from the property main sets, so running the test another way needs
        // example.script set.
        for (String line : Files.readAllLines(Path.of(System.getProperty("example.script")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            if (!line.startsWith("#")) {
                run(engine, tokens(line));
            }
        }
        // Reached only when no script line threw.
        engine.phone.close();
    }

    private List<String> tokens(String line) {
        Matcher variable = VARIABLE.matcher(line);
        StringBuilder text = new StringBuilder();
        while (variable.find()) {
            // An unknown name yields null, and quoteReplacement throws on null, so every $name
            // must have been saved by an earlier line. Quoting keeps $ and backslashes in a saved
            // value literal.
            variable.appendReplacement(text, Matcher.quoteReplacement(variables.get(variable.group(1))));
        }
        variable.appendTail(text);
        List<String> tokens = new ArrayList<>();
        // Tokens are split after substitution, so a saved value containing spaces becomes several
        // tokens unless the script quotes it.
        for (Matcher token = TOKEN.matcher(text); token.find(); ) {
            tokens.add(token.group());
        }
        return tokens;
    }

    private void run(Engine engine, List<String> t) throws InterruptedException, IOException {
        Phone phone = engine.phone;
        switch (t.get(0)) {
            case "call": {
                Map<String, Object> arguments = new LinkedHashMap<>();
                String saveAs = null;
                // Tokens after channel and method are name=value pairs or >name. A pair splits at
                // its first =, so call ch play id=1 url="a b" >p sends {id: 1, url: a b} and saves
                // the reply as p.
                for (String argument : t.subList(3, t.size())) {
                    if (argument.startsWith(">")) {
                        saveAs = argument.substring(1);
                    } else {
                        arguments.put(argument.substring(0, argument.indexOf('=')), value(argument.substring(argument.indexOf('=') + 1)));
                    }
                }
                Dart.Reply reply = engine.dart.call(t.get(1), t.get(2), arguments);
                if (saveAs != null) {
                    // Saved as soon as call returns, so a reply still pending is stored as the
                    // text null.
                    variables.put(saveAs, String.valueOf(reply.value));
                }
                break;
            }
            case "listen":
                engine.dart.listen(t.get(1));
                break;
            case "adapter":
                phone.adapter(t.get(1).equals("on"));
                break;
            case "batching":
                phone.batching(t.get(1).equals("on"));
                break;
            case "grant":
            case "deny":
                phone.permission(t.get(1), t.get(0).equals("grant"));
                break;
            case "advertise":
                // The manufacturer id is the optional sixth token, after the data. With five
                // tokens the fixed default id is used.
                phone.advertise(t.get(1), text(t.get(2)), Integer.parseInt(t.get(3)),
                        t.size() > 5 ? Integer.parseInt(t.get(5)) : 20563, (byte[]) value(t.get(4)));
                break;
            case "service": {
                Map<String, Integer> characteristics = new LinkedHashMap<>();
                for (String characteristic : t.subList(3, t.size())) {
                    // Integer.decode accepts 0x10 as well as 16. A characteristic token with no =
                    // throws.
                    String[] parts = characteristic.split("=");
                    characteristics.put(parts[0], Integer.decode(parts[1]));
                }
                phone.service(t.get(1), t.get(2), characteristics);
                break;
            }
            case "rssi":
                phone.rssi(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "connection":
                phone.connection(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "notify":
                phone.notify(t.get(1), t.get(2), t.get(3), (byte[]) value(t.get(4)));
                break;
            case "audio":
                // errorAt is -1 when omitted, which Phone takes as no playback error.
                phone.audio(text(t.get(1)), Integer.parseInt(t.get(2)), t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                break;
            case "asset":
                phone.asset(text(t.get(1)), Integer.parseInt(t.get(2)), t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                break;
            case "media":
                phone.media(text(t.get(1)), text(t.get(2)), Long.parseLong(t.get(3)));
                break;
            case "visualizer":
                phone.visualizer(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)));
                break;
            case "microphone":
                phone.microphone(Integer.parseInt(t.get(1)), Double.parseDouble(t.get(2)));
                break;
            case "sleep":
                phone.sleep(Long.parseLong(t.get(1)));
                break;
            default:
                throw new IllegalArgumentException("unknown script line: " + String.join(" ", t));
        }
    }

    private static String text(String token) {
        // Drops the first and last characters of a quoted token, so "ab" gives ab. Unquoted tokens
        // pass through unchanged.
        return token.startsWith("\"") ? token.substring(1, token.length() - 1) : token;
    }

    /** "text", true, false, null, 12, 1.5, 0x01ff (bytes) or [a,b] (a list of strings). */
    private static Object value(String token) {
        if (token.startsWith("\"")) {
            return text(token);
        }
        if (token.startsWith("0x")) {
            // Two hex digits make one byte, so 0x01ff gives {1, -1}. An odd trailing digit is
            // ignored, since the length rounds down.
            byte[] bytes = new byte[(token.length() - 2) / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(token.substring(2 + 2 * i, 4 + 2 * i), 16);
            }
            return bytes;
        }
        if (token.startsWith("[")) {
            String items = token.substring(1, token.length() - 1);
            // Items split on commas without trimming, so [a, b] gives a and " b". [] gives an
            // empty list.
            return items.isEmpty() ? List.of() : List.of(items.split(","));
        }
        switch (token) {
            case "true":
            case "false":
                return Boolean.valueOf(token);
            case "null":
                return null;
            default:
                // A dot makes a Double and anything else an Integer, so 12 and 1.5 reach the
                // plugin with different types. A word that is not a number throws
                // NumberFormatException.
                return token.contains(".") ? (Object) Double.valueOf(token) : (Object) Integer.valueOf(token);
        }
    }
}
