package plugin.audiorecorder.engine

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.ble.channel.BufferedEventSink
import androidx.annotation.MainThread
import io.flutter.plugin.common.EventChannel
import plugin.audiorecorder.spectrum.SpectrumAnalyzer
import java.util.Locale
import kotlin.math.roundToLong

class AudioRecorder(sampleRate: Int, channel: Int, channelBuilder: (Int) -> EventChannel) : Recorder, AudioRecord.OnRecordPositionUpdateListener {

    /**
     * Must stay declared above audioRecord. That initializer assigns state, and a later
     * initializer would reset it to UNINITIALIZED.
     */
    override var state: RecorderState = RecorderState.UNINITIALIZED
        private set
    private val spectrumAnalyzer by lazy(LazyThreadSafetyMode.NONE) {
        SpectrumAnalyzer(bitsPerSample, channelCount)
    }

    private val channelCount = if (channel == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
    private val bitsPerSample = 16

    private val updatesPerSecond = 10
    private val framesPerNotification = sampleRate / updatesPerSecond
    private val bytesPerNotification = framesPerNotification * channelCount * bitsPerSample / 8

    /**
     * The size of the recording and read buffers in bytes
     */
    private val bufferSize by lazy {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
        // Set buffer size to an integral multiple of the
        // bytes delivered per notification
        if (bytesPerNotification >= minBufferSize) {
            // Example: 44100 Hz mono gives 4410 frames and 8820 bytes per notification. A minimum
            // of 10000 becomes 10000 + (8820 - 1180) = 17640, two notifications' worth.
            bytesPerNotification
        } else {
            minBufferSize + (bytesPerNotification - (minBufferSize % bytesPerNotification))
        }
    }

    /**
     * The AudioRecord capturing from the microphone
     */
    private val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize).also {
        state =
                if (it.state == AudioRecord.STATE_INITIALIZED) RecorderState.INITIALIZED
                else RecorderState.UNINITIALIZED
    }

    private val readBuffer = ByteArray(bufferSize)

    val audioSessionId: Int
        get() = audioRecord.audioSessionId

    /** A handler on the main thread used to post updates. */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val eventStreamHandler = BufferedEventSink(1)
    /**
     * Needs audioRecord to exist already, since the channel name uses its session id.
     */
    private val eventChannel = channelBuilder(audioSessionId).also {
        it.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                eventStreamHandler.setSink(null)
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventStreamHandler.setSink(events)
            }
        })
    }

    @Volatile
    private var workerHandler: Handler? = null
    // Worker thread whose looper receives the position notifications
    private val recordingThread = Thread {
        Looper.prepare()
        workerHandler = Looper.myLooper()?.let { Handler(it) }

        // Position callbacks run on this worker looper rather than on the main thread.
        audioRecord.setRecordPositionUpdateListener(this, workerHandler)
        audioRecord.positionNotificationPeriod = framesPerNotification
        Looper.loop()
    }

    val isInitialized: Boolean
        get() = audioRecord.state == AudioRecord.STATE_INITIALIZED


    @MainThread
    private fun sendStateChanged(newState: RecorderState) {
        eventStreamHandler.success(
                mapOf("event" to "stateChanged",
                        "state" to newState.name.lowercase(Locale.ROOT)
                )
        )
    }

    @MainThread
    private fun sendSpectrum(spectrum: ByteArray) {
        eventStreamHandler.success(mapOf("event" to "spectrumCaptured", "spectrum" to spectrum))
    }

    private fun setState(newState: RecorderState) {
        if (state != newState) {
            state = newState
            sendStateChanged(newState)
        }
    }

    /**
     * Pauses the recording.
     * Throws if the recorder is uninitialized or stopped.
     */
    override fun pause() {
        if (state == RecorderState.UNINITIALIZED || state == RecorderState.STOPPED) {
            throw IllegalStateException("pause() called on an uninitialized or stopped AudioRecord.")
        }
        // AudioRecord has no pause, so pausing stops capture, and start resumes it with
        // startRecording.
        audioRecord.stop()
        setState(RecorderState.PAUSED)
    }

    /**
     * Stops the recording.
     */
    override fun stop() {
        audioRecord.stop()
        setState(RecorderState.STOPPED)
    }

    /**
     * Releases the recorder and quits the worker thread's looper.
     */
    override fun destroy() {
        eventChannel.setStreamHandler(null)
        
        // Released before the looper quits. removeCallbacksAndMessages on mainHandler then drops
        // spectrum posts still queued for the main thread.
        audioRecord.release()
        // kill the thread, once a thread started just now has made its handler
        while (recordingThread.isAlive && workerHandler == null) Thread.yield()
        workerHandler?.run {
            removeCallbacksAndMessages(null)
            when {
                // quitSafely, available from API 18, still delivers messages that are already due.
                // quit discards them.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 -> looper.quitSafely()
                else -> looper.quit()
            }
            this@AudioRecorder.workerHandler = null
        }
        mainHandler.removeCallbacksAndMessages(null)
        setState(RecorderState.DESTROYED)
    }

    override fun setCaptureSpectrumEnabled(enabled: Boolean) {
        captureSpectrum = enabled
    }

    /**
     * Starts the recording, starting the worker thread on first use.
     * Throws if the recorder is uninitialized or stopped.
     */
    override fun start() {
        if (state == RecorderState.UNINITIALIZED || state == RecorderState.STOPPED) {
            throw IllegalStateException("start() called on an uninitialized or stopped AudioRecord.")
        }

        // A Thread can be started only once, so a resume after pause reuses the running looper.
        if(!recordingThread.isAlive) {
            recordingThread.start()
        }

        audioRecord.startRecording()
        setState(RecorderState.STARTED)
    }

    @Volatile
    private var bytesRecorded = 0L
    private var captureSpectrum = false

    override val duration: Long
        get() {
           // Dividing by 2 per channel converts bytes to 16-bit frames. Example: 88200 bytes of
           // mono at 44100 Hz gives 1000 ms.
           return (bytesRecorded/(2 * channelCount) * 1.0 / audioRecord.sampleRate*1000).roundToLong()
        }

    /**
     * Called when a marker position is reached
     */
    override fun onMarkerReached(record: AudioRecord?) {
        // We won't receive a callback
    }

    /**
     * Reads the recorded data and, if enabled, captures its spectrum
     */
    override fun onPeriodicNotification(recorder: AudioRecord) {
        // Notifications that arrive after pause or stop are ignored, so no read happens while
        // capture is halted.
        if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            val read = recorder.read(readBuffer, 0, readBuffer.size)
            // Negative values are AudioRecord error codes. They are not added to bytesRecorded.
            if (read < 0) {
                // Read error
                return
            }
            bytesRecorded += read
            if(captureSpectrum) {
                val spectrum = spectrumAnalyzer.analyze(readBuffer, recorder.sampleRate, 2)
                // The result is posted to the main thread because sendSpectrum is marked
                // @MainThread, and event sinks are used there.
                mainHandler.post {
                    sendSpectrum(spectrum)
                }
            }
        }
    }
}
