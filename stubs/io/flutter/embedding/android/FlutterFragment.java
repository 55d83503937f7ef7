/* Stand-in for the Flutter embedding (not served): a Fragment that shows a FlutterView on a cached
 * engine and hands the engine over through its ExclusiveAppComponent.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    private static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";

    private FlutterView flutterView;

    private final ExclusiveAppComponent<Activity> exclusiveAppComponent = new ExclusiveAppComponent<Activity>() {
        @Override
        public void detachFromFlutterEngine() {
            FlutterFragment.this.detachFromFlutterEngine();
        }

        @Override
        public Activity getAppComponent() {
            return getActivity();
        }
    };

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    /** A FlutterView attached to the cached engine. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flutterView = new FlutterView(requireContext());
        // An id not in the cache leaves the view without an engine here. The real FlutterFragment
        // throws IllegalStateException instead.
        flutterView.attachToFlutterEngine(FlutterEngineCache.getInstance().get(requireArguments().getString(ARG_CACHED_ENGINE_ID)));
        return flutterView;
    }

    public ExclusiveAppComponent<Activity> getExclusiveAppComponent() {
        return exclusiveAppComponent;
    }

    public void detachFromFlutterEngine() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment fragment = new FlutterFragment();
            Bundle args = new Bundle();
            args.putString(ARG_CACHED_ENGINE_ID, engineId);
            fragment.setArguments(args);
            return (T) fragment;
        }
    }
}
