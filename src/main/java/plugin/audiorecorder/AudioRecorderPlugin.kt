/*
 * Connects a Flutter method channel to native audio recorders. A "create" call checks the
 * microphone permission, reads the sample rate and channel layout, builds an AudioRecorder, stores
 * it under its audio session id and returns that id to Dart. Every other method looks up the
 * recorder by its "id" argument. Each recorder gets its own event channel, named with that id
 * through channelBuilder. Failures return an error code string: the RecorderException's own code,
 * or "1016" for any other exception. onAttachedToEngine must run before any call, because it sets
 * the lateinit context and messenger.
 */
package plugin.audiorecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.util.SparseArray
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import plugin.audiorecorder.engine.AudioRecorder
import plugin.audiorecorder.engine.MissingArgumentException
import plugin.audiorecorder.engine.Recorder
import plugin.audiorecorder.engine.RecorderException
import plugin.audiorecorder.engine.RecorderInitializationException
import plugin.audiorecorder.engine.RecorderNotFoundException

class AudioRecorderPlugin : FlutterPlugin, MethodCallHandler {
    /** The MethodChannel that will the communication between Flutter and native Android
     *
     * This local reference servers to register the plugin with the Flutter Engine and unregister it
     * when the Flutter Engine is detached from the Activity
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var binaryMessenger: BinaryMessenger

    /**
     * Live recorders keyed by audio session id. An entry leaves this map on "destroy", and all
     * entries leave it on detach.
     */
    private val recorders = SparseArray<Recorder>()

    /**
     * Reads binaryMessenger when invoked, so it only works after attach. For example, id 17 yields
     * a channel name ending in "_17".
     */
    private val channelBuilder: (Int) -> EventChannel = {
        EventChannel(
            binaryMessenger,
            "com.spled.audio_recorder/event_channel_$it"
        )
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.spled.audio_recorder")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        binaryMessenger = flutterPluginBinding.binaryMessenger
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Each recorder is destroyed before the clear, so its native recorder and worker looper
        // are released and not just dropped from the map.
        for (i in 0 until recorders.size()) recorders.valueAt(i).destroy()
        recorders.clear()
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        try {
            // Every method except "create" acts on an existing recorder chosen by id.
            if (call.method != "create") {
                handleRecorderCall(call, result)
                return
            }

            // Without the RECORD_AUDIO permission the call fails with "1004", before any recorder
            // is constructed.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                result.error("1004", null, null)
                return
            }

            // Reading the value as Number and then converting it accepts either integer width from
            // Dart.
            val sampleRate = call.argument<Number?>("sampleRate")?.toInt()
                ?: throw MissingArgumentException("sampleRate", "null")
            val channelExtra = call.argument<String>("channel") ?: throw MissingArgumentException("channel", "null")
            // Read but currently unused
            val format = call.argument<String?>("format")
            val filename = call.argument<String?>("filename")

            // Only "stereo" and "mono" are accepted. Any other string throws with the rejected
            // value attached.
            val channel = when (channelExtra) {
                "stereo" -> AudioFormat.CHANNEL_IN_STEREO
                "mono" -> AudioFormat.CHANNEL_IN_MONO
                else -> throw MissingArgumentException("channel", channelExtra)
            }
            val recorder = AudioRecorder(sampleRate, channel, channelBuilder)
            // A recorder that failed to initialize is destroyed and never stored. The exception
            // thrown below reaches the catch blocks of this method.
            if (recorder.isInitialized) {
                recorders.put(recorder.audioSessionId, recorder)
                result.success(recorder.audioSessionId)
            } else {
                recorder.destroy()
                throw RecorderInitializationException()
            }
        } catch (e: RecorderException) {
            result.error(e.errorCode, e.message, null)
        } catch (e: Exception) {
            result.error("1016", e.message, null)
        }
    }

    private fun handleRecorderCall(call: MethodCall, result: Result) {
        // A missing id throws before the lookup, and the exception propagates to onMethodCall.
        val id = (call.argument<Number>("id") ?: throw MissingArgumentException("id", "null")).toInt()

        // apply returns its non-null receiver, so the elvis throw only happens when no recorder
        // has this id.
        recorders[id]?.apply {
            try {
                when (call.method) {
                    "start" -> {
                        start()
                        result.success(null)
                    }
                    "pause" -> {
                        pause()
                        result.success(null)
                    }
                    "stop" -> {
                        stop()
                        result.success(null)
                    }
                    "setCaptureSpectrumEnabled" -> {
                        // A missing "enabled" argument is treated as false, which turns spectrum
                        // capture off.
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        setCaptureSpectrumEnabled(enabled)
                        result.success(null)
                    }
                    "state" -> {
                        // The state is sent in lower case, so PAUSED becomes "paused".
                        result.success(state.name.lowercase())
                    }
                    "duration" -> {
                        result.success(duration)
                    }
                    "destroy" -> {
                        destroy()
                        // Removing the entry after destroy means later calls with this id fail
                        // with RecorderNotFoundException.
                        recorders.remove(id)
                        result.success(null)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            } catch (e: IllegalStateException) {
                // State violations from start and pause are reported as error 1003. Other
                // exceptions propagate to onMethodCall.
                result.error("1003", e.message, null)
            }
        } ?: throw RecorderNotFoundException(id)
    }
}
