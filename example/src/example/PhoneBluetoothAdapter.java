/*
 * Shadows BluetoothAdapter under Robolectric so that isOffloadedScanBatchingSupported answers from
 * a field that can be switched on.
 */
package example;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The phone's Bluetooth adapter also tells whether its radio batches scan results, which
 * Robolectric's shadow leaves false.
 */
@Implements(BluetoothAdapter.class)
public class PhoneBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * Package-private so code in package example can set it; it starts false, which matches the
     * plain shadow.
     */
    boolean batching;

    @Implementation
    protected boolean isOffloadedScanBatchingSupported() {
        return batching;
    }
}
