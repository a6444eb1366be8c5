/*
 * Exceptions that carry a string error code next to their message. Each subclass fixes its code,
 * and InvalidStateException builds its message from the state's name.
 */
package app.audioplayer

import java.util.Locale

/**
 * An error that reaches Dart with its code. The codes in the 1000 range are shared with the
 * audio recorder: the same kind of error has the same code in both.
 */
open class AudioPlayerException(val code: String, message: String) : Exception(message)

class MissingArgumentException(message: String) : AudioPlayerException("1000", message)

class PlayerNotFoundException(id: Int) : AudioPlayerException("1001", "No player found with id $id")

/**
 * Locale.ROOT keeps the lowercased name the same under any default locale; under Turkish rules,
 * INITIALIZED would lowercase with a dotless i.
 */
class InvalidStateException(state: PlayerState) : AudioPlayerException(
    "1003", "Invalid operation in state [${state.name.lowercase(Locale.ROOT)}]"
)

class PlayerException(message: String) : AudioPlayerException("1006", message)
