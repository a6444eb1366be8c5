/*
 * Wraps an Android MediaPlayer in a state machine and reports its events to Flutter through an
 * EventChannel. It can also turn Visualizer FFT captures into a 16-band spectrum. Commands such as
 * setDataSource, start, pause, stop and seekTo drive the player and then call setState, which
 * emits a stateChanged event only when the state really changes. Preparation is asynchronous:
 * start() in INITIALIZED or STOPPED only sets startPending, and the prepared listener starts
 * playback. Effects are enabled on start, with retries posted to a main-looper handler and cleared
 * by cancelRetries. After release() the state is DESTROYED, and setDataSource and start throw.
 */
package app.audioplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.ble.channel.BufferedEventSink
import io.flutter.plugin.common.EventChannel
import io.flutter.view.FlutterMain
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.pow

class AudioPlayer(
    channelBuilder: (Int) -> EventChannel
) : MediaPlayerWrapper {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every event and error goes through eventSender, whose sink is set and cleared by the stream
     * handler registered in init.
     */
    private val eventSender = BufferedEventSink(1)
    private val mediaPlayer = MediaPlayer()
    private val channel: EventChannel
    /**
     * Tracks the lifecycle in this class, since MediaPlayer does not expose its own state; start,
     * stop, pause and setDataSource branch on it.
     */
    private var state: PlayerState = PlayerState.IDLE

    private var seekCallback: (() -> Unit)? = null
    /**
     * Set by start() when the player is not yet prepared, and consumed by the prepared listener.
     */
    private var startPending: Boolean = false

    /**
     * Counts failed attempts to enable the visualizer, capped at 3; only cancelRetries resets it.
     */
    private var retryCount: Int = 0
    private var visualizerEnabled : Boolean = false
    private var visualizer : Visualizer? = null
    private var equalizer : Equalizer? = null

    private val audioAttributes: AudioAttributes by lazy(LazyThreadSafetyMode.NONE) {
        AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()
    }

    init {
        mediaPlayer.setAudioAttributes(audioAttributes)
        mediaPlayer.setOnPreparedListener {
            // The state must be PREPARED before start() runs, so that start() takes its normal
            // playback branch rather than setting startPending again.
            setState(PlayerState.PREPARED)
            sendPrepared(mediaPlayer.duration)
            if (startPending) {
                start()
                startPending = false
            }
        }
        mediaPlayer.setOnCompletionListener {
            cancelRetries()
            setState(PlayerState.COMPLETED)
        }
        mediaPlayer.setOnSeekCompleteListener {
            seekCallback?.invoke()
            seekCallback = null
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; the state is left unchanged.
        mediaPlayer.setOnErrorListener { _, what, extra ->
            eventSender.error("1005", "Audio player occur error: what = $what, extra = $extra", null)
            true
        }

        channel = channelBuilder(audioSessionId)
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                eventSender.setSink(null)
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSender.setSink(events)
            }
        })
    }

    /**
     * Does nothing unless the visualizer was enabled by setVisualizerEnabled. A failed equalizer
     * enable gets one more unchecked attempt. A failed visualizer enable is retried once at once,
     * then twice more 10 ms apart: retryCount goes 0→1 (immediate), 1→2 and 2→3 (delayed), then
     * stops at 3.
     */
    private fun enableEffects()
    {
        if (!visualizerEnabled) return
        if (equalizer?.enabled == false && equalizer?.setEnabled(true) != AudioEffect.SUCCESS) {
            equalizer?.setEnabled(true)
        }

        if (visualizer?.enabled == false && visualizer?.setEnabled(true) != AudioEffect.SUCCESS && retryCount < 3) {
            retryCount++
            if (retryCount == 1) {
                enableEffects()
            } else {
                handler.postDelayed({ enableEffects() }, 10)
            }
        }
    }

    private fun cancelRetries()
    {
        retryCount = 0
        // Clears every pending callback on this handler, which here means the delayed
        // enableEffects retries.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Visualizer sampling rates are in millihertz, so these edges are 100 Hz and 18 kHz.
     */
    private val bandCount = 16
    private val minFrequency = 100 * 1000
    private val maxFrequency = 18 * 1000 * 1000
    /**
     * The bands are logarithmically spaced: factor = log2(180) / 16 ≈ 0.468, so each upper edge is
     * about 1.383 times its lower edge. Each upper edge becomes the next lower edge, and the last
     * is pinned to maxFrequency so that truncation cannot leave it short.
     */
    private val bandRanges : List<Pair<Int, Int>> by lazy(LazyThreadSafetyMode.NONE) {
        val factor = (log2(maxFrequency * 1.0 / minFrequency) / bandCount)
        var f = minFrequency
        (1..bandCount).map {
            val n = if (it == bandCount) maxFrequency else (f * 2.0.pow(factor)).toInt()
            val r = f to n
            f = n
            r
        }
    }

    /**
     * Also creates an equalizer on the same audio session. Only failures from the Visualizer steps
     * inside the try are wrapped in PlayerException; an Equalizer constructor failure propagates
     * as is.
     */
    private fun createVisualizer(): Visualizer {
        equalizer = Equalizer(0, mediaPlayer.audioSessionId)

        try {
            val v = Visualizer(mediaPlayer.audioSessionId)
            // The Visualizer must be disabled while its capture size is changed.
            v.setEnabled(false)
            v.setCaptureSize(minOf(1024, Visualizer.getCaptureSizeRange()[1]))
            // Sized to the actual capture size, which the listener copies each capture into.
            fftBytes = ByteArray(v.captureSize)
            v.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED)
            v.setMeasurementMode(Visualizer.MEASUREMENT_MODE_NONE)
            val listener = object : Visualizer.OnDataCaptureListener {
                override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {
                    // Captures that arrive after release() are dropped.
                    if (state == PlayerState.DESTROYED) {
                        return
                    }

                    fft.copyInto(fftBytes)
                    val binCount = v.captureSize / 2

                    // The Visualizer packs the FFT as DC real at 0, Nyquist real at 1, then
                    // real/imaginary pairs. This yields binCount + 1 magnitudes, e.g. 513 for a
                    // 1024-byte capture.
                    val fftData = listOf(abs(fftBytes[0].toDouble())) +
                            (1 until binCount).map {
                                val real: Double = fftBytes[it * 2].toDouble()
                                val imaginary: Double = fftBytes[it * 2 + 1].toDouble()
                                hypot(real, imaginary)
                            } +
                            listOf(abs(fftBytes[1].toDouble()))
                    // Each band edge is divided by this value, the spacing of the bins, to find an
                    // fftData index. With samplingRate 44,100,000 and a 1024-byte capture, rate is 43,066.
                    val resampleRate = samplingRate / v.captureSize

                    val bands = bandRanges.map {
                        // The summed magnitude becomes an Int and then a Byte, which keeps only
                        // the low 8 bits.
                        averageBand(it, fftData, resampleRate).toInt().toByte()
                    }.toByteArray()
                    // Silent captures, where every band is zero, are not sent.
                    if (bands.any { it != 0.toByte() }) {
                        sendSpectrum(bands)
                    }
                }

                override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray, samplingRate: Int) {
                }
            }
            // Captures at 9600 millihertz (9.6 per second), with waveform capture off and FFT
            // capture on.
            v.setDataCaptureListener(listener, 9600, false, true)
            return v
        } catch (e: Exception) {
            throw PlayerException(e.message ?: "unknown error.")
        }
    }

    /**
     * Assigned in createVisualizer before the listener is registered, so the listener always sees
     * it initialized.
     */
    private lateinit var fftBytes : ByteArray

    /**
     * Sums, not averages, the magnitudes of every fftData index from start to end inclusive.
     */
    private fun averageBand(range: Pair<Int, Int>, fftData : List<Double>, rate : Int) : Double {
        // Example with rate 43,066 and band 100,000 to 138,300: start = rint(2.32) = 2, and end =
        // rint(3.21) - 1 = 2, so the result is fftData[2].
        val start = Math.rint(range.first * 1.0 / rate).toInt()
        // The upper edge maps to the index before its rounded position, clamped to the last index
        // and never below start, so each band covers at least one bin. For the top band at rate
        // 43,066, rint(417.96) - 1 = 417.
        val end = maxOf(Math.rint(range.second * 1.0 / rate).toInt().coerceAtMost(fftData.size - 1) - 1, start)
        return fftData.slice(start .. end).sum()
    }

    private fun sendSpectrum(spectrum: ByteArray) {
        eventSender.success(mapOf(
                "event" to "spectrumCaptured",
                "spectrum" to spectrum))
    }

    private fun sendStateChanged(newState: PlayerState) {
        eventSender.success(mapOf(
            "event" to "stateChanged",
            "state" to newState.name.lowercase(Locale.ROOT)
        ))
    }

    private fun sendPrepared(duration: Int) {
        eventSender.success(mapOf(
                "event" to "prepared",
                "duration" to duration
        ))
    }

    private fun setState(newState: PlayerState) {
        if (state != newState) {
            state = newState
            sendStateChanged(newState)
        }
    }

    val isPlaying: Boolean
        get() = mediaPlayer.isPlaying

    override fun pause() {
        // Also pauses when state is STARTED but MediaPlayer is not yet reporting playing.
        if (mediaPlayer.isPlaying || state == PlayerState.STARTED) {
            cancelRetries()
            mediaPlayer.pause()
            setState(PlayerState.PAUSED)
        }
    }

    override fun stop() {
        if (mediaPlayer.isPlaying || state == PlayerState.PREPARED || state == PlayerState.STARTED ||
                state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
            cancelRetries()
            mediaPlayer.stop()
            setState(PlayerState.STOPPED)
        }
    }

    override fun release() {
        // The state becomes DESTROYED before the effects are released, so any FFT capture that
        // still arrives returns early.
        handler.removeCallbacksAndMessages(null)
        setState(PlayerState.DESTROYED)
        mediaPlayer.stop()
        mediaPlayer.release()
        equalizer?.apply {
            setEnabled(false)
            release()
        }
        visualizer?.apply {
            setEnabled(false)
            release()
        }
        channel.setStreamHandler(null)
    }

    /**
     * Enabling creates the visualizer and equalizer only once. Effects turn on now if audio is
     * playing, and otherwise at the next start(). Disabling stops only the visualizer: the
     * equalizer stays enabled and both objects are kept for reuse.
     */
    override fun setVisualizerEnabled(enabled: Boolean) {
        if (enabled) {
            if (visualizer == null) {
                visualizer = createVisualizer()
            }

            visualizerEnabled = true
            if (isPlaying) {
                enableEffects()
            }
        } else {
            cancelRetries()
            visualizerEnabled = false
            visualizer?.setEnabled(false)
        }
    }

    override fun setLooping(looping: Boolean) {
        mediaPlayer.isLooping = looping
    }

    override fun getAudioSessionId(): Int {
        return mediaPlayer.audioSessionId
    }

    override fun getPosition(): Int {
        // After completion the position is reported as the full duration.
        return if (state == PlayerState.COMPLETED) {
            mediaPlayer.duration
        } else {
            mediaPlayer.currentPosition
        }
    }

    override fun isLooping(): Boolean {
        return mediaPlayer.isLooping
    }

    override fun seekTo(position: Long, callback: () -> Unit) {
        // A seek made before the earlier one completes takes over its callback: both run when
        // the latest seek completes.
        val pending = seekCallback
        seekCallback = { pending?.invoke(); callback() }
        // SEEK_CLOSEST needs API 26; older devices use the Int overload, which truncates the Long
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST)
        } else {
            mediaPlayer.seekTo(position.toInt())
        }
    }

    override fun setDataSource(context: Context, source: String, type: AudioSourceType) {
        // Any used state other than IDLE needs a reset before a new source can be set; a released
        // player cannot be reused.
        when (state) {
            PlayerState.DESTROYED -> { throw InvalidStateException(state) }
            PlayerState.IDLE -> { } // allow this state
            else -> mediaPlayer.reset()
        }
        try {
            when (type) {
                AudioSourceType.ASSET -> {
                    // Flutter assets are packaged under a lookup key, not under their declared
                    // path.
                    val sourceKey = FlutterMain.getLookupKeyForAsset(source)
                    try {
                        // use closes the AssetFileDescriptor once MediaPlayer has taken the
                        // descriptor.
                        context.assets.openFd(sourceKey).use { afd -> mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
                    } catch (e: IOException) {
                        throw InvalidSourceException(source, type)
                    }
                }
                AudioSourceType.URI -> mediaPlayer.setDataSource(context, Uri.parse(source))
                AudioSourceType.FILE -> mediaPlayer.setDataSource(source)
            }
            setState(PlayerState.INITIALIZED)
            // PREPARED is reached later through the prepared listener, which also honors
            // startPending.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // On any failure the player is returned to a clean IDLE state before the exception is
            // rethrown, so a later setDataSource can retry.
            setState(PlayerState.IDLE)
            mediaPlayer.reset()
            throw e
        }
    }

    override fun start() {
        when (state) {
            PlayerState.IDLE, PlayerState.DESTROYED -> { throw InvalidStateException(state) }
            PlayerState.INITIALIZED -> { startPending = true } // start once prepared
            // A stopped MediaPlayer must be prepared again before it can start, so playback
            // resumes from the prepared listener.
            PlayerState.STOPPED -> {
                startPending = true
                mediaPlayer.prepareAsync()
            }
            PlayerState.PREPARED, PlayerState.PAUSED, PlayerState.COMPLETED -> {
                mediaPlayer.start()
                setState(PlayerState.STARTED)
                // Effects can only attach while audio plays, so they are enabled after each start.
                enableEffects()
            }
            else -> { }
        }
    }

}
