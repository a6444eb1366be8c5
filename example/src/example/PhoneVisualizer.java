/*
 * Shadows Visualizer under Robolectric; the static getCaptureSizeRange always reports a minimum
 * capture size of 128 and a maximum of 1024.
 */
package example;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The phone's visualizer also tells its capture sizes, which Robolectric's shadow leaves unset.
 */
@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }
}
