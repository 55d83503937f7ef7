/* Stand-in for androidx.viewbinding (the AAR is not served): the one interface the bindings use. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
