/* Stand-in for the Flutter embedding (not served): launch options of FlutterActivity. */
package io.flutter.embedding.android;

public final class FlutterActivityLaunchConfigs {
    private FlutterActivityLaunchConfigs() {}

    public enum BackgroundMode {
        opaque,
        transparent
    }
}
