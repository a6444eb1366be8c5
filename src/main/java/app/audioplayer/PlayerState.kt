/*
 * The lifecycle states of a player; DESTROYED follows dispose.
 */
package app.audioplayer

/**
 * The player's states; the lowercased name is what stateChanged events carry.
 */
enum class PlayerState {
    IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, DESTROYED
}
