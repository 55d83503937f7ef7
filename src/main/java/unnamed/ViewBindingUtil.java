package unnamed;

import android.view.View;
import android.view.ViewGroup;

/** Lookups for the generated view bindings. */
public final class ViewBindingUtil {
    private ViewBindingUtil() {
    }

    /** The first view with the id under the root's children, never the root itself; else null. */
    public static View findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
