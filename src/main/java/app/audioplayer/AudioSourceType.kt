/*
 * Tells the player how to read the source string passed with it to setDataSource.
 */
package app.audioplayer

/**
 * Where a source is read from: a Flutter asset, a content or network URI, or a file path.
 */
enum class AudioSourceType {
    ASSET, URI, FILE
}
