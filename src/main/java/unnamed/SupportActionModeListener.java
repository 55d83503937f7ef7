/*
 * Callbacks for creating an AppCompat action mode and for hearing when one starts or finishes.
 */
package unnamed;

import androidx.appcompat.view.ActionMode;

public interface SupportActionModeListener {

    ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback);

    void onSupportActionModeStarted(ActionMode actionMode);

    void onSupportActionModeFinished(ActionMode actionMode);
}
