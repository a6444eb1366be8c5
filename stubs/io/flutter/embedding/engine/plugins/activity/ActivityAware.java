// Stand-in for the Flutter engine's embedding API: a plugin that the engine hands the activity.
package io.flutter.embedding.engine.plugins.activity;

/**
 * Attach only; Flutter's adds detach and reattach.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);
}
