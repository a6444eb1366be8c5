/*
 * Recorder errors; each subclass fixes the code that is sent to Dart along with its message.
 */
package plugin.audiorecorder.engine

/**
 * An error that reaches Dart with its code. The codes in the 1000 range are shared with the
 * audio player: the same kind of error has the same code in both.
 */
open class RecorderException(val errorCode: String, message: String) : Exception(message)

/**
 * The message joins the argument's name and the refused value; for example, name "path" with value
 * "empty" gives "path can't be empty.".
 */
class MissingArgumentException(name: String, value: String) : RecorderException("1000", "$name can't be $value.")

class RecorderNotFoundException(id: Int) : RecorderException("1001", "No recorder found with id $id")

class RecorderInitializationException : RecorderException("1006", "The recorder could not be initialized.")
