/*
 * Builds the host side of a run: one Dart with its messenger, the three plugins attached to that
 * messenger with the application context, the Bluetooth plugin also bound to a set-up Activity,
 * and a Phone. Plugins attach before anything is called, so their channels exist when Dart sends.
 * Phone receives the same binding and audio plugin instances, so its permission answers and audio
 * events reach the objects Dart talks to.
 */
package example;

import android.app.Activity;
import android.app.Application;

import app.audioplayer.AudioPlayerPlugin;
import ble.plugin.FlutterBlePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import plugin.audiorecorder.AudioRecorderPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.List;

/**
 * The host's part of the Flutter engine: it attaches the three plugins to the stand-in engine with
 * the application context, and hands the Bluetooth plugin an activity.
 */
public final class Engine {
    public static final String BLE = "com.spled.plugins/flutter_ble/main";
    public static final String PLAYER = "com.example.audio_player";
    public static final String RECORDER = "com.spled.audio_recorder";

    public final Dart dart;
    public final Phone phone;
    public final FlutterBlePlugin ble = new FlutterBlePlugin();
    public final AudioPlayerPlugin player = new AudioPlayerPlugin();
    public final AudioRecorderPlugin recorder = new AudioRecorderPlugin();

    public Engine(PrintStream out) {
        Application app = RuntimeEnvironment.getApplication();
        dart = new Dart(out);
        // setup takes the Activity through create, start and resume, so it is live when plugins
        // ask it for permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : List.of(ble, player, recorder)) {
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, dart.messenger));
        }
        ble.onAttachedToActivity(activityBinding);
        phone = new Phone(app, activityBinding, player, recorder);
    }
}
