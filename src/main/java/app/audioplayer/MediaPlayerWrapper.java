/*
 * The player abstraction the plugin calls. seekTo reports through a callback rather than a return
 * value, and getAudioSessionId exposes the session a visualizer attaches to.
 */
package app.audioplayer;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The operations the plugin runs on a player.
 */
public interface MediaPlayerWrapper {
    void setDataSource(Context context, String source, AudioSourceType type);

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long position, Function0<Unit> callback);

    int getPosition();

    void setLooping(boolean looping);

    boolean isLooping();

    void setVisualizerEnabled(boolean enabled);

    int getAudioSessionId();
}
