/*
 * Signals a rejected audio source with code "1002", naming the source and its lowercased type.
 */
package app.audioplayer

import java.util.Locale

class InvalidSourceException(src: String, srcType: AudioSourceType) : AudioPlayerException(
    "1002", "Invalid audio source [$src] with type [${srcType.name.lowercase(Locale.getDefault())}]"
)
