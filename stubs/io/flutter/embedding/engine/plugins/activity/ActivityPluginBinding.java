/* Stand-in for the Flutter embedding (not served): the Activity handed to ActivityAware plugins. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
