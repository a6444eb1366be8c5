/*
 * Bridges a Flutter method channel to native audio players and to the device's media store. Each
 * "create" call builds an AudioPlayer, stores it under its audio session id and returns that id.
 * Later calls pass the id back as "id", and handlePlayerCall uses it to find the same player.
 * Replies go through the Result object: successes through success, AudioPlayerException through
 * its own code, and any other exception as "1016". The engine must attach first, because the
 * handler, context and messenger are all set there and every call reads them.
 */
package app.audioplayer

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import android.text.format.DateUtils
import android.util.SparseArray
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale

class AudioPlayerPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Read by channelBuilder when it runs, so event channels can only be built after
     * onAttachedToEngine has set this.
     */
    private lateinit var binaryMessenger: BinaryMessenger
    /**
     * Live players keyed by audio session id. Create adds an entry, and dispose or a failed create
     * removes it. All entries are released on detach.
     */
    private val players = SparseArray<AudioPlayer>()
    /**
     * Passed to each AudioPlayer so it can open its own event channel, named with the int argument
     * as suffix. For example, 7 gives "com.example.audio_player/event_channel_7".
     */
    private val channelBuilder: (Int) -> EventChannel = {
        EventChannel(binaryMessenger, "com.example.audio_player/event_channel_${it}")
    }
        override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
            channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.example.audio_player")
            channel.setMethodCallHandler(this)
            context = flutterPluginBinding.applicationContext
            binaryMessenger = flutterPluginBinding.binaryMessenger
        }

        override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            channel.setMethodCallHandler(null)
            // SparseArray is walked by index with valueAt, and every player is released before the
            // map is cleared.
            for (i in 0 until players.size()) players.valueAt(i).release()
            players.clear()
        }

        override fun onMethodCall(call: MethodCall, result: Result) {
            try {
                // Branches that reply on their own, such as the permission error and player calls,
                // use return so the success call below is skipped.
                val response: Any? = when (call.method) {
                    "queryLocalAudioFiles" -> {
                        // Without READ_EXTERNAL_STORAGE no query is made, and the Dart side gets
                        // error "1004".
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            val sourceInfos = mutableListOf<Map<String, *>>()
                            // Only tracks at least one minute long are selected. MINUTE_IN_MILLIS
                            // is 60000, so a 59000 ms clip is skipped and a 60000 ms one is kept.
                            // Rows come in the media store's default sort order.
                            val cursor = context.contentResolver.query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                null,
                                Media.DURATION + " >= ?",
                                arrayOf(DateUtils.MINUTE_IN_MILLIS.toString()),
                                Media.DEFAULT_SORT_ORDER
                            )
                            // A null cursor leaves the list empty, and use closes the cursor even
                            // if reading a row throws.
                            cursor?.use { inner ->
                                if (inner.moveToFirst()) {
                                    do {
                                        val id =
                                            inner.getLong(inner.getColumnIndex(MediaStore.Audio.Media._ID))
                                        val title =
                                            inner.getString(inner.getColumnIndex(MediaStore.Audio.Media.TITLE))
                                        val artist =
                                            inner.getString(inner.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                                        // Duration is read as a string, so Dart receives, for
                                        // example, "215000" rather than a number.
                                        val duration =
                                            inner.getString(inner.getColumnIndex(MediaStore.Audio.Media.DURATION))

                                        // Each track is identified to Dart by a content URI built
                                        // from its row id rather than by a file path.
                                        val contentUri = ContentUris.withAppendedId(
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                            id
                                        )

                                        sourceInfos.add(
                                            mapOf(
                                                "title" to title,
                                                "artist" to artist,
                                                "duration" to duration,
                                                "uri" to contentUri.toString()
                                            )
                                        )
                                    } while (inner.moveToNext())
                                }
                            }
                            sourceInfos
                        } else {
                            return result.error(
                                "1004",
                                "query audio source needs READ_EXTERNAL_STORAGE permission",
                                null
                            )
                        }
                    }
                    "create" -> {
                        // The player is registered before its source is set, so a failure below
                        // can be undone by removing and releasing it.
                        val player = AudioPlayer(channelBuilder)
                        players.put(player.getAudioSessionId(), player)
                        val src = call.argument<String>("src")
                        // Uppercased to match AudioSourceType constant names. An unknown name
                        // makes valueOf throw, which ends in error "1016" and releases the player.
                        val typeStr = call.argument<String>("type")?.uppercase(Locale.ROOT)
                        // With a missing or blank src or type, the player is still created and its
                        // id returned with no source set. A later setSrc call can supply one.
                        if (!src.isNullOrBlank() && !typeStr.isNullOrBlank()) {
                            try {
                                val type = AudioSourceType.valueOf(typeStr)
                                player.setDataSource(context, src, type)
                            } catch (e: Exception) {
                                players.remove(player.getAudioSessionId())
                                player.release()
                                throw e
                            }
                        }
                        // This session id is the handle the Dart side must pass as "id" in every
                        // later call.
                        player.getAudioSessionId()
                    }
                    else -> return handlePlayerCall(call, result)
                }
                result.success(response)
            } catch(e: AudioPlayerException) {
                // AudioPlayerException carries its own error code, such as "1002" for an invalid
                // source.
                result.error(e.code, e.message, null)
            } catch (e: Exception) {
                // Any other failure, such as an unknown source type rejected by valueOf, is
                // reported as "1016" with the exception's message.
                result.error("1016",e.message, null)
            }
        }

        /**
         * Replies on its own through result. Exceptions it throws reach the catch blocks in
         * onMethodCall, which calls it inside its try.
         */
        private fun handlePlayerCall(call: MethodCall, result: Result) {
            // Dart integers can arrive as Integer or Long, so the id is read as Number and
            // narrowed to Int.
            val id = call.argument<Number>("id")?.toInt()
                ?: throw MissingArgumentException("id can't be null.")
            // A disposed or never-created id fails here, before the method name is checked.
            val player = players.get(id) ?: throw PlayerNotFoundException(id)
            when (call.method) {
                    "setSrc" -> {
                        val src = call.argument<String>("src") ?: throw MissingArgumentException(
                            "src can't be null."
                        )
                        val type = call.argument<String>("type") ?: throw MissingArgumentException(
                            "type can't be null."
                        )
                        // Unlike create, blank values are not screened here. An empty or unknown
                        // type name makes valueOf throw, which is reported as "1016".
                        val sourceType = AudioSourceType.valueOf(type.uppercase(Locale.ROOT))
                        player.setDataSource(context, src, sourceType)
                        result.success(null)
                    }
                    "setCaptureSpectrumEnabled" -> {
                        // A missing flag counts as false, so the call turns capture off.
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        val value = if (enabled) {
                            // RECORD_AUDIO is checked only when turning capture on, so turning it
                            // off never needs the permission.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                player.setVisualizerEnabled(true)
                                null
                            } else {
                                // Returns straight after the error so that success is not also
                                // sent.
                                result.error("1004", "capture fft data needs RECORD_AUDIO permission.", null)
                                return
                            }
                        } else {
                            player.setVisualizerEnabled(false)
                            null
                        }
                        result.success(value)
                    }
                    "setLooping" -> {
                        val loop = call.argument<Boolean>("enabled") ?: throw MissingArgumentException(
                            "enabled can't be null."
                        )
                        player.setLooping(loop)
                        result.success(null)
                    }
                    "isLooping" -> result.success(player.isLooping())
                    "play" -> {
                        player.start()
                        result.success(null)
                    }
                    "pause" -> {
                        player.pause()
                        result.success(null)
                    }
                    "stop" -> {
                        player.stop()
                        result.success(null)
                    }
                    "seekTo" -> {
                        val position =
                            call.argument<Number>("position")?.toLong()
                                ?: throw MissingArgumentException("position can't be null.")
                        // The reply is sent from the callback passed to seekTo rather than right
                        // away.
                        player.seekTo(position) {
                            result.success(null)
                        }
                    }
                    "position" -> result.success(player.getPosition())
                    "dispose" -> {
                        // After removal, later calls with this id fail with
                        // PlayerNotFoundException.
                        player.release()
                        players.remove(id)
                        result.success(null)
                    }
                    else -> result.notImplemented()
            }
    }
}
