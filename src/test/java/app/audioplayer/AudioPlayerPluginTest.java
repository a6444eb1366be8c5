/*
 * Robolectric tests that drive the audio player plugin through its method channel as Dart would,
 * then read back replies and per-player events. Each test stages media on the fake phone and calls
 * methods by name with key-value arguments. It then checks the reply's value, its error code or
 * the events that followed. states() reduces an event list to its stateChanged sequence so that
 * tests can assert the order of the lifecycle. Some tests read or change the plugin's private
 * fields by reflection, so renaming those fields breaks them.
 */
package app.audioplayer;

import static example.Engine.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.SparseArray;

import example.Dart;
import example.PluginTest;
import io.flutter.plugin.common.EventChannel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AudioPlayerPluginTest extends PluginTest {
    private static final String SONG = "content://media/external/audio/media/1";
    private static final String FILE = "/sdcard/Music/evening.mp3";

    /**
     * Creates a player with a source and returns its id. type is the lowercase word Dart sends:
     * "uri", "file" or "asset".
     */
    private int create(String src, String type) {
        return (Integer) success(call(PLAYER, "create", "src", src, "type", type));
    }

    /**
     * Listens on the event channel named after the player id. The returned list keeps filling as
     * events arrive, so later asserts see later events.
     */
    private List<Object> events(int id) {
        return listen(PLAYER + "/event_channel_" + id);
    }

    /**
     * Keeps only the state values of stateChanged maps, in order; prepared events, spectra and
     * error strings are skipped.
     */
    private static List<Object> states(List<Object> events) {
        List<Object> states = new ArrayList<>();
        for (Object event : events) {
            if (event instanceof Map && "stateChanged".equals(((Map<?, ?>) event).get("event"))) {
                states.add(((Map<?, ?>) event).get("state"));
            }
        }
        return states;
    }

    @Test
    public void localAudioFilesAreTracksOfAMinuteOrMore() {
        // Without READ_EXTERNAL_STORAGE the query replies with 1004. Once the permission is
        // granted, only the 185000 ms track comes back, not the 20000 ms one, and its duration
        // arrives as a string.
        assertError("1004", call(PLAYER, "queryLocalAudioFiles"));
        phone.permission("READ_EXTERNAL_STORAGE", true);
        phone.media("Morning", "Ana", 185000);
        phone.media("Jingle", "Ben", 20000);
        assertEquals(List.of(Map.of("title", "Morning", "artist", "Ana", "duration", "185000", "uri", SONG)),
                success(call(PLAYER, "queryLocalAudioFiles")));
    }

    @Test
    public void createWithASourcePreparesIt() {
        phone.audio(SONG, 185000, -1);
        int id = create(SONG, "uri");
        assertEquals(List.of(Map.of("event", "prepared", "duration", 185000)), events(id));
        // A create with no arguments also succeeds and gets an id of its own.
        int empty = (Integer) success(call(PLAYER, "create"));
        assertTrue(id != empty);
        // A source of an unknown type fails, and leaves no player behind.
        assertError("1016", call(PLAYER, "create", "src", SONG, "type", "tape"));
        // Two players remain: the one made with SONG and the empty one.
        assertEquals(2, ReflectionHelpers.<SparseArray<?>>getField(engine.player, "players").size());
    }

    @Test
    public void typesAndStatesReadTheSameInATurkishLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            phone.audio(FILE, 60000, -1);
            int id = create(FILE, "file");
            List<Object> events = events(id);
            success(call(PLAYER, "setSrc", "id", id, "src", FILE, "type", "file"));
            assertEquals(List.of("initialized", "prepared"), states(events));
        } finally {
            // Restoring the default keeps the Turkish locale from leaking into other tests in the
            // same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void setSrcTakesAssetsUrisAndFiles() throws IOException, InterruptedException {
        phone.audio(FILE, 60000, -1);
        phone.asset("sounds/bell.mp3", 1500, -1);
        int id = (Integer) success(call(PLAYER, "create"));
        List<Object> events = events(id);
        // The missing asset fails with 1002 and sends no state, since the asserted sequence begins
        // with the file's initialized.
        assertError("1002", call(PLAYER, "setSrc", "id", id, "src", "sounds/missing.mp3", "type", "asset"));
        success(call(PLAYER, "setSrc", "id", id, "src", FILE, "type", "file"));
        success(call(PLAYER, "setSrc", "id", id, "src", "sounds/bell.mp3", "type", "asset"));
        success(call(PLAYER, "play", "id", id));
        // Sleeping 2000 ms outlasts the 1500 ms bell, so playback reaches completed.
        phone.sleep(2000);
        assertEquals(List.of("initialized", "prepared", "initialized", "prepared", "started", "completed"), states(events));
        assertTrue(events.contains(Map.of("event", "prepared", "duration", 1500)));
        assertError("1016", call(PLAYER, "setSrc", "id", id, "src", FILE, "type", "tape"));
        // Without type, setSrc replies 1000 rather than guessing the type.
        assertError("1000", call(PLAYER, "setSrc", "id", id, "src", FILE));
    }

    @Test
    public void playPauseAndStopChangeState() {
        phone.audio(FILE, 60000, -1);
        int id = (Integer) success(call(PLAYER, "create"));
        List<Object> events = events(id);
        success(call(PLAYER, "setSrc", "id", id, "src", FILE, "type", "file"));
        success(call(PLAYER, "play", "id", id));
        success(call(PLAYER, "pause", "id", id));
        success(call(PLAYER, "stop", "id", id));
        // After stop, play passes through prepared again before started, as MediaPlayer needs a
        // new prepare after stop.
        success(call(PLAYER, "play", "id", id));
        assertEquals(List.of("initialized", "prepared", "started", "paused", "stopped", "prepared", "started"), states(events));
        assertTrue(events.contains(Map.of("event", "prepared", "duration", 60000)));
    }

    @Test
    public void seekToRepliesWhenTheSeekCompletes() throws InterruptedException {
        phone.audio(SONG, 185000, -1);
        int id = create(SONG, "uri");
        // The reply to seekTo comes only after the seek completes, so the position then reads the
        // target.
        Dart.Reply reply = call(PLAYER, "seekTo", "id", id, "position", 90000);
        success(reply);
        assertEquals(90000, success(call(PLAYER, "position", "id", id)));

        // A second seek before the first completes: both reply when it completes.
        Object player = ReflectionHelpers.<SparseArray<?>>getField(engine.player, "players").get(id);
        // The seek delay makes both seeks pending at once. Both replies are held until the delay
        // passes, and the position ends at the later target, 2000.
        shadowOf(ReflectionHelpers.<MediaPlayer>getField(player, "mediaPlayer")).setSeekDelay(100);
        Dart.Reply first = call(PLAYER, "seekTo", "id", id, "position", 1000);
        Dart.Reply second = call(PLAYER, "seekTo", "id", id, "position", 2000);
        assertFalse(first.answered);
        phone.sleep(100);
        success(first);
        success(second);
        assertEquals(2000, success(call(PLAYER, "position", "id", id)));
    }

    @Test
    public void positionFollowsPlayback() throws InterruptedException {
        phone.audio(SONG, 185000, -1);
        int id = create(SONG, "uri");
        success(call(PLAYER, "play", "id", id));
        phone.sleep(2000);
        // The position matches the 2000 ms slept exactly, with no drift.
        assertEquals(2000, success(call(PLAYER, "position", "id", id)));
    }

    @Test
    public void loopingIsSetAndRead() {
        int id = (Integer) success(call(PLAYER, "create"));
        assertEquals(false, success(call(PLAYER, "isLooping", "id", id)));
        success(call(PLAYER, "setLooping", "id", id, "enabled", true));
        assertEquals(true, success(call(PLAYER, "isLooping", "id", id)));
        // Without "enabled", setLooping replies 1000 and leaves looping as it was.
        assertError("1000", call(PLAYER, "setLooping", "id", id));
    }

    @Test
    public void spectrumCapturePeaksInTheBandOfTheTone() {
        phone.audio(SONG, 185000, -1);
        int id = create(SONG, "uri");
        // Spectrum capture needs RECORD_AUDIO; without it the call replies 1004.
        assertError("1004", call(PLAYER, "setCaptureSpectrumEnabled", "id", id, "enabled", true));
        phone.permission("RECORD_AUDIO", true);
        success(call(PLAYER, "setCaptureSpectrumEnabled", "id", id, "enabled", true));
        success(call(PLAYER, "play", "id", id));
        List<Object> events = events(id);
        // Bands grow geometrically from 100 Hz: 1 kHz lies in band 7 (970 to 1342 Hz), 8 kHz in band 13.
        phone.visualizer(id, 1000);
        phone.visualizer(id, 8000);
        phone.visualizer(id, 0);
        assertEquals(3, events.size());
        // Index 0 holds an event sent before listening, so the captures start at index 1. The size
        // stays 3 after three captures, so the silent capture at 0 Hz adds no event.
        assertEquals(7, loudest((byte[]) ((Map<?, ?>) events.get(1)).get("spectrum")));
        assertEquals(13, loudest((byte[]) ((Map<?, ?>) events.get(2)).get("spectrum")));
        success(call(PLAYER, "setCaptureSpectrumEnabled", "id", id, "enabled", false));
        phone.visualizer(id, 1000);
        // Once capture is disabled, a new visualizer capture adds nothing.
        assertEquals(3, events.size());
    }

    @Test
    public void disposeReleasesThePlayer() {
        int id = (Integer) success(call(PLAYER, "create"));
        List<Object> events = events(id);
        success(call(PLAYER, "dispose", "id", id));
        // After dispose, the only state sent is destroyed; the id is then unknown and play replies
        // 1001.
        assertEquals(List.of("destroyed"), states(events));
        assertError("1001", call(PLAYER, "play", "id", id));
    }

    @Test
    public void wrongCallsAreErrors() throws InterruptedException {
        // Without an id the reply is 1000; with an id that was never created, 1001; in state idle,
        // play is refused with 1003; and an unknown method is not implemented.
        assertError("1000", call(PLAYER, "play"));
        assertError("1001", call(PLAYER, "play", "id", 7));
        int idle = (Integer) success(call(PLAYER, "create"));
        assertError("1003", call(PLAYER, "play", "id", idle));
        assertTrue(call(PLAYER, "rewind", "id", idle).notImplemented);

        // With 1500 instead of -1 as the third argument, 2000 ms of playback ends in an error
        // event. That event is a string carrying code 1005 and the player's what and extra values.
        phone.audio(FILE, 60000, 1500);
        int id = create(FILE, "file");
        List<Object> events = events(id);
        success(call(PLAYER, "play", "id", id));
        phone.sleep(2000);
        assertEquals("error 1005: Audio player occur error: what = 1, extra = -1004", events.get(events.size() - 1));
    }

    @Test
    public void playBeforePreparedStartsOncePrepared() throws InterruptedException {
        phone.audio(FILE, 60000, -1);
        int id = (Integer) success(call(PLAYER, "create"));
        List<Object> events = events(id);
        // Preparation takes 500 ms. play is accepted during that time, but only initialized is
        // seen until preparation ends, and started follows prepared, so the play was held until
        // then.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(FILE)).setPreparationDelay(500);
        success(call(PLAYER, "setSrc", "id", id, "src", FILE, "type", "file"));
        success(call(PLAYER, "play", "id", id));
        assertEquals(List.of("initialized"), states(events));
        phone.sleep(500);
        assertEquals(List.of("initialized", "prepared", "started"), states(events));
    }

    @Test
    public void stopBeforeASourceAndASourceAfterReleaseAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // A player built directly, with a factory that names an EventChannel per id. stop without
        // a source leaves it not playing instead of throwing, and after release setDataSource
        // throws InvalidStateException.
        AudioPlayer player = new AudioPlayer(id -> new EventChannel(engine.dart.messenger, "player" + id));
        player.stop();
        assertFalse(player.isPlaying());
        player.release();
        assertThrows(InvalidStateException.class, () -> player.setDataSource(context, FILE, AudioSourceType.FILE));
    }
}
