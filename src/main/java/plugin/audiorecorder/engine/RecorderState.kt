/*
 * The recorder's lifecycle states, from UNINITIALIZED before setup to DESTROYED after destroy.
 */
package plugin.audiorecorder.engine

/**
 * The recorder's states; the lowercased name is what "state" replies and stateChanged events carry.
 */
enum class RecorderState {
    UNINITIALIZED, INITIALIZED, STARTED, PAUSED, STOPPED, DESTROYED
}
