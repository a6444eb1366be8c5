/*
 * Tests the audio recorder plugin over the RECORDER channel: create needs the RECORD_AUDIO
 * permission and a mono or stereo layout, and it answers an id that start, pause, stop, duration,
 * state and destroy then take, while each recorder's events arrive on RECORDER + "/event_channel_"
 * + id. The error codes seen are 1004 without the permission, 1000 for missing or unknown
 * arguments, 1001 for an unknown id and 1003 for a call the state forbids.
 */
package plugin.audiorecorder;

import static example.Engine.RECORDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import example.PluginTest;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import plugin.audiorecorder.spectrum.SpectrumAnalyzer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class AudioRecorderPluginTest extends PluginTest {

    /**
     * Always 44100 Hz; the permission is granted first because create otherwise answers 1004.
     */
    private int create(String channel) {
        phone.permission("RECORD_AUDIO", true);
        return (Integer) success(call(RECORDER, "create", "sampleRate", 44100, "channel", channel));
    }

    private static Map<String, String> state(String state) {
        return Map.of("event", "stateChanged", "state", state);
    }

    @Test
    public void createNeedsTheMicrophoneAndAKnownChannelLayout() {
        assertError("1004", call(RECORDER, "create", "sampleRate", 44100, "channel", "mono"));
        phone.permission("RECORD_AUDIO", true);
        assertError("1000", call(RECORDER, "create", "sampleRate", 44100, "channel", "surround"));
        assertError("1000", call(RECORDER, "create", "channel", "mono"));
        int id = create("stereo");
        assertEquals("initialized", success(call(RECORDER, "state", "id", id)));
    }

    @Test
    public void startPauseAndStopChangeState() {
        int id = create("mono");
        // Listening begins before start, so the started event is captured too.
        List<Object> events = listen(RECORDER + "/event_channel_" + id);
        success(call(RECORDER, "start", "id", id));
        success(call(RECORDER, "pause", "id", id));
        success(call(RECORDER, "start", "id", id));
        success(call(RECORDER, "stop", "id", id));
        // Resuming is another start, and every transition sends exactly one stateChanged event.
        assertEquals(List.of(state("started"), state("paused"), state("started"), state("stopped")), events);
        assertEquals("stopped", success(call(RECORDER, "state", "id", id)));
        // A stopped recorder takes neither start nor pause.
        assertError("1003", call(RECORDER, "start", "id", id));
        assertError("1003", call(RECORDER, "pause", "id", id));
    }

    @Test
    public void durationGrowsWithTheSamplesRead() throws InterruptedException {
        int mono = create("mono");
        success(call(RECORDER, "start", "id", mono));
        phone.sleep(300);
        // Duration comes from the samples read: 300 ms at 44100 Hz is 13230 frames, and the 500 ms
        // spent paused adds nothing.
        assertEquals(300L, success(call(RECORDER, "duration", "id", mono)));
        success(call(RECORDER, "pause", "id", mono));
        phone.sleep(500);
        assertEquals(300L, success(call(RECORDER, "duration", "id", mono)));
        success(call(RECORDER, "destroy", "id", mono));

        int stereo = create("stereo");
        success(call(RECORDER, "start", "id", stereo));
        phone.sleep(200);
        // Stereo reads two samples per frame, yet 200 ms still gives 200, so the channel count is
        // divided out.
        assertEquals(200L, success(call(RECORDER, "duration", "id", stereo)));
    }

    @Test
    public void spectrumPeaksInTheBandOfTheMicrophonesTone() throws InterruptedException {
        int id = create("mono");
        success(call(RECORDER, "start", "id", id));
        List<Object> events = listen(RECORDER + "/event_channel_" + id);
        // The microphone now carries a 1000 Hz tone, which the analyzer test below also puts in
        // band 7.
        phone.microphone(1000, 0.8);
        success(call(RECORDER, "setCaptureSpectrumEnabled", "id", id, "enabled", true));
        phone.sleep(100);
        success(call(RECORDER, "setCaptureSpectrumEnabled", "id", id, "enabled", false));
        phone.sleep(100);
        // The second event after listening holds the spectrum array under the key spectrum.
        assertEquals(2, events.size());
        byte[] spectrum = (byte[]) ((Map<?, ?>) events.get(1)).get("spectrum");
        assertEquals(7, loudest(spectrum));
        success(call(RECORDER, "destroy", "id", id));

        // A stereo frame is one point in time: 250 Hz lies in band 2, 3 kHz in band 10.
        int stereo = (Integer) success(call(RECORDER, "create", "sampleRate", 48000, "channel", "stereo"));
        List<Object> stereoEvents = listen(RECORDER + "/event_channel_" + stereo);
        success(call(RECORDER, "setCaptureSpectrumEnabled", "id", stereo, "enabled", true));
        success(call(RECORDER, "start", "id", stereo));
        phone.microphone(250, 0.8);
        phone.sleep(100);
        phone.microphone(3000, 0.8);
        phone.sleep(100);
        // Listening began before start, so the first event is the started state, and the next two
        // hold the spectra of the 250 Hz and 3 kHz stretches.
        assertEquals(3, stereoEvents.size());
        assertEquals(2, loudest((byte[]) ((Map<?, ?>) stereoEvents.get(1)).get("spectrum")));
        assertEquals(10, loudest((byte[]) ((Map<?, ?>) stereoEvents.get(2)).get("spectrum")));
    }

    @Test
    public void bandsHoldTheirFrequenciesAndSilenceIsZero() {
        // 16 bands, which matches the length of the silent spectrum asserted at the end.
        SpectrumAnalyzer analyzer = new SpectrumAnalyzer(16, 1);
        int[] hertz = {120, 1000, 6000, 17000};
        int[] bands = {0, 7, 12, 15};
        for (int i = 0; i < hertz.length; i++) {
            byte[] pcm = new byte[8192];
            for (int n = 0; n < pcm.length / 2; n++) {
                // A full-scale sine sampled at 44100 Hz; the 8192 bytes hold 4096 16-bit samples.
                short sample = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * hertz[i] * n / 44100));
                pcm[2 * n] = (byte) sample;
                pcm[2 * n + 1] = (byte) (sample >> 8);
            }
            byte[] spectrum = analyzer.analyze(pcm, 44100, 2);
            // The bands are not evenly spaced in hertz: 120, 1000, 6000 and 17000 Hz land in bands
            // 0, 7, 12 and 15.
            assertEquals(bands[i], loudest(spectrum));
            assertTrue(spectrum[bands[i]] > 100);
        }
        // Silent PCM must give all-zero bands.
        assertArrayEquals(new byte[16], analyzer.analyze(new byte[8192], 44100, 2));
    }

    @Test
    public void destroyReleasesTheRecorder() throws InterruptedException {
        int id = create("mono");
        List<Object> events = listen(RECORDER + "/event_channel_" + id);
        success(call(RECORDER, "destroy", "id", id));
        // Destroy sends destroyed and forgets the id, so state then answers 1001.
        assertEquals(List.of(state("destroyed")), events);
        assertError("1001", call(RECORDER, "state", "id", id));

        // Detaching the engine destroys the recorders left, and their threads end.
        int left = create("mono");
        List<Object> leftEvents = listen(RECORDER + "/event_channel_" + left);
        success(call(RECORDER, "start", "id", left));
        // Reaches the private recordingThread through the plugin's recorders SparseArray, which is
        // keyed by recorder id.
        Thread thread = ReflectionHelpers.getField(ReflectionHelpers.<SparseArray<?>>getField(engine.recorder, "recorders").get(left), "recordingThread");
        engine.recorder.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine.dart.messenger));
        assertEquals(List.of(state("started"), state("destroyed")), leftEvents);
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void missingOrUnknownIdsAreErrors() {
        assertError("1000", call(RECORDER, "state"));
        assertError("1001", call(RECORDER, "state", "id", 5));
        // A valid id with an unknown method answers notImplemented rather than an error code.
        assertTrue(call(RECORDER, "rewind", "id", create("mono")).notImplemented);
    }
}
