// Stand-in for the Flutter engine's embedding API: where the app's Flutter assets lie.
package io.flutter.view;

import java.io.File;

public final class FlutterMain {
    private FlutterMain() {
    }

    /** The asset's key among the app's Android assets: its path in the flutter_assets folder. */
    public static String getLookupKeyForAsset(String asset) {
        return "flutter_assets" + File.separator + asset;
    }
}
