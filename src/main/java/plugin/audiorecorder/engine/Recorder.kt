/*
 * The contract for a recorder the plugin drives: state and duration are read back, and the five
 * methods change them.
 */
package plugin.audiorecorder.engine

/**
 * The operations the plugin runs on a recorder.
 */
interface Recorder {
    val state: RecorderState

    /** Milliseconds recorded so far. */
    val duration: Long

    fun start()

    fun pause()

    fun stop()

    fun destroy()

    fun setCaptureSpectrumEnabled(enabled: Boolean)
}
