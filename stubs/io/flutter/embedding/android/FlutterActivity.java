/* Stand-in for the Flutter embedding (not served): an Activity that shows an empty FlutterView
 * bound to a FlutterEngine, drives a LifecycleRegistry and reports lifecycle states to the engine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformPlugin;

public class FlutterActivity extends Activity
        implements LifecycleOwner, PlatformPlugin.PlatformPluginDelegate {
    /** The id of the FlutterView set as content view. */
    public static final int FLUTTER_VIEW_ID = 0x00F1A001;

    private static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;
    private boolean engineFromHost;
    private FlutterView flutterView;
    private ExclusiveAppComponent<Activity> exclusiveAppComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedEngineId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        if (cachedEngineId != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
            if (flutterEngine == null) {
                throw new IllegalStateException(
                        "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '"
                                + cachedEngineId + "'");
            }
            engineFromHost = true;
        } else {
            flutterEngine = provideFlutterEngine(this);
            engineFromHost = flutterEngine != null;
            if (flutterEngine == null) {
                flutterEngine = new FlutterEngine(this);
                // Runs the default entrypoint already in onCreate; the real FlutterActivity starts
                // Dart in onStart.
                flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            }
        }

        exclusiveAppComponent = new ExclusiveAppComponent<Activity>() {
            @Override
            public void detachFromFlutterEngine() {
                FlutterActivity.this.detachFromFlutterEngine();
            }

            @Override
            public Activity getAppComponent() {
                return FlutterActivity.this;
            }
        };

        flutterView = new FlutterView(this);
        flutterView.setId(FLUTTER_VIEW_ID);
        // Surface mode adds no child view here, unlike the real class, which creates a
        // FlutterSurfaceView.
        if (getRenderMode() == RenderMode.texture) {
            FlutterTextureView textureView = new FlutterTextureView(this);
            flutterView.addView(textureView);
            onFlutterTextureViewCreated(textureView);
        }
        setContentView(flutterView);

        if (attachToEngineAutomatically()) {
            flutterView.attachToFlutterEngine(flutterEngine);
        }
        if (shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().attachToActivity(getExclusiveAppComponent(), getLifecycle());
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        if (shouldDispatchAppLifecycleState()) {
            flutterEngine.getLifecycleChannel().appIsResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        if (shouldDispatchAppLifecycleState()) {
            flutterEngine.getLifecycleChannel().appIsInactive();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        if (shouldDispatchAppLifecycleState()) {
            flutterEngine.getLifecycleChannel().appIsPaused();
        }
    }

    /** Only detaches the engine from the Activity when this Activity is the one attached. */
    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            if (shouldAttachEngineToActivity() && flutterEngine.getAttachedActivity() == this) {
                flutterEngine.getActivityControlSurface().detachFromActivity();
            }
            detachFromFlutterEngine();
            release();
            if (!engineFromHost) {
                flutterEngine.destroy();
            }
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The engine in use from onCreate on; null before. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Wraps this Activity; null before onCreate. */
    public ExclusiveAppComponent<Activity> getExclusiveAppComponent() {
        return exclusiveAppComponent;
    }

    /** An engine of the host's own; null lets the Activity create one. */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void detachFromFlutterEngine() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    public boolean attachToEngineAutomatically() {
        return true;
    }

    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    public boolean shouldDispatchAppLifecycleState() {
        return true;
    }

    public void release() {
        unregisterOnBackInvokedCallback();
    }

    /**
     * Empty here; the real FlutterActivity unregisters its back callback from the
     * OnBackInvokedDispatcher on API 33 and up.
     */
    public void unregisterOnBackInvokedCallback() {}

    public void commitBackGesture() {
        // Goes straight to onBackPressed here; the real FlutterActivity hands the gesture to the
        // engine.
        onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Finishes the Activity at once; the real FlutterActivity asks Flutter to pop its route
        // first.
        super.onBackPressed();
    }

    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        // Fixed here; the real class reads the background mode from the launch intent, and its
        // render and transparency modes follow from it.
        return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.opaque;
    }

    public void onFlutterTextureViewCreated(FlutterTextureView flutterTextureView) {}

    @Override
    public boolean popSystemNavigator() {
        return false;
    }
}
