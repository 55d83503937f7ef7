package unnamed;

import android.view.View;
import androidx.viewbinding.ViewBinding;

/** The app's view bindings: a binding with its root view. */
public interface ViewBindingType extends ViewBinding {
    @Override
    View getRoot();
}
