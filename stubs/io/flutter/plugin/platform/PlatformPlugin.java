/* Stand-in for the Flutter embedding (not served): binds an Activity to the platform channel; does nothing visible. */
package io.flutter.plugin.platform;

import android.app.Activity;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    private final Activity activity;
    private final PlatformChannel platformChannel;
    private final PlatformPluginDelegate delegate;

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel, PlatformPluginDelegate delegate) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        this.delegate = delegate;
    }

    /** No system UI is drawn by this stand-in. */
    public void updateSystemUiOverlays() {}

    public void destroy() {}

    public interface PlatformPluginDelegate {
        boolean popSystemNavigator();
    }
}
