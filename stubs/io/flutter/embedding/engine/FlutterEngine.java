/* Stand-in for the Flutter embedding (not served): an engine that runs no Dart and renders nothing.
 * It holds the in-process messenger (DartExecutor), the plugins, two system channels, the view
 * factories plugins register and the Activity it is attached to (told to ActivityAware plugins).
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformChannel platformChannel = new PlatformChannel(dartExecutor);
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final PlatformViewRegistryImpl platformViewRegistry = new PlatformViewRegistryImpl();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Plugins plugins = new Plugins();
    private final ActivitySurface activitySurface = new ActivitySurface();
    private boolean destroyed;

    public FlutterEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        // No generated plugins are registered and no native engine is loaded here, unlike the real
        // FlutterEngine constructor.
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                applicationContext != null ? applicationContext : context, this, dartExecutor, platformViewRegistry);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    /** The view factories plugins registered, by view type: Dart's views are made from them. */
    public PlatformViewRegistryImpl getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return activitySurface;
    }

    /** The Activity attached through the activity control surface, or null. */
    public Activity getAttachedActivity() {
        return activitySurface.attached == null ? null : activitySurface.attached.getAppComponent();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Detaches from the Activity and detaches all plugins. */
    public void destroy() {
        if (activitySurface.attached != null) {
            activitySurface.detachFromActivity();
        }
        plugins.removeAll();
        destroyed = true;
    }

    private final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> byClass = new LinkedHashMap<>();

        @Override
        public void add(FlutterPlugin plugin) {
            if (byClass.containsKey(plugin.getClass())) {
                return;
            }
            byClass.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (plugin instanceof ActivityAware && activitySurface.attached != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activitySurface.binding());
            }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return byClass.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return byClass.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = byClass.remove(pluginClass);
            if (plugin != null) {
                if (plugin instanceof ActivityAware && activitySurface.attached != null) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
                plugin.onDetachedFromEngine(pluginBinding);
            }
        }

        void removeAll() {
            for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(byClass.keySet())) {
                remove(pluginClass);
            }
        }
    }

    private final class ActivitySurface implements ActivityControlSurface {
        ExclusiveAppComponent<Activity> attached;

        /** A different component already attached is told to let go first (detachFromFlutterEngine). */
        @Override
        public void attachToActivity(ExclusiveAppComponent<Activity> exclusiveActivity, Lifecycle lifecycle) {
            // The lifecycle argument is ignored in this stub; the real engine passes it to plugins
            // through their binding.
            Objects.requireNonNull(exclusiveActivity, "exclusiveActivity");
            ExclusiveAppComponent<Activity> previous = attached;
            attached = exclusiveActivity;
            if (previous != null && previous != exclusiveActivity) {
                previous.detachFromFlutterEngine();
            }
            if (previous != exclusiveActivity) {
                for (FlutterPlugin plugin : plugins.byClass.values()) {
                    if (plugin instanceof ActivityAware) {
                        if (previous != null) {
                            ((ActivityAware) plugin).onDetachedFromActivity();
                        }
                        ((ActivityAware) plugin).onAttachedToActivity(binding());
                    }
                }
            }
        }

        @Override
        public void detachFromActivity() {
            attached = null;
            for (FlutterPlugin plugin : plugins.byClass.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }

        ActivityPluginBinding binding() {
            Activity activity = attached.getAppComponent();
            // This binding gives plugins only the Activity, fixed when the binding is made. The
            // real binding also carries the lifecycle and result listeners.
            return () -> activity;
        }
    }
}
