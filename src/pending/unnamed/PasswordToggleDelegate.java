/*
 * Runs a show/hide password end icon for a Material text field: a click switches the attached
 * EditText between masked and plain text and keeps the cursor in place. Whether the text is masked
 * is read back from the installed transformation method. q() is called after attaching, after each
 * text change and after each toggle.
 */
package unnamed;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.R;

public class PasswordToggleDelegate extends EndIconDelegate {

    public int iconResId = R.drawable.design_password_eye;
    public EditText editText;


    public PasswordToggleDelegate(com.google.android.material.textfield.a endLayout, int passwordIconResId) {
        super(endLayout);
        // Zero means no custom icon was given, so the Material eye drawable stays.
        if (passwordIconResId != 0) {
            iconResId = passwordIconResId;
        }
    }

    @Override
    public void r() {
        // Masks only when the input type is exactly one of the password variations; a null
        // editText is handled inside the check.
        if (isPasswordInputType(editText)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void t() {
        if (editText != null) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public boolean l() {
        return true;
    }

    @Override
    public boolean m() {
        // True while the text is visible, and also when no EditText is attached.
        return !isPasswordShown();
    }

    @Override
    public void n(EditText editText) {
        this.editText = editText;
        q();
    }

    @Override
    public int d() {
        return iconResId;
    }

    @Override
    public int c() {
        return R.string.password_toggle_content_description;
    }

    @Override
    public View.OnClickListener f() {
        return iconClickListener;
    }

    @Override
    public void b(CharSequence s, int start, int before, int count) {
        q();
    }

    public final View.OnClickListener iconClickListener =
            view -> {
                if (editText == null) {
                    return;
                }

                // Store the current cursor position
                final int selectionEnd = editText.getSelectionEnd();

                // isPasswordShown is true while the text is masked, so this branch reveals it.
                if (isPasswordShown()) {
                    editText.setTransformationMethod(null);
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // And restore the cursor position
                if (selectionEnd >= 0) {
                    editText.setSelection(selectionEnd);
                }

                q();
            };


    /**
     * A missing EditText counts as not a password field.
     */
    public static boolean isPasswordInputType(EditText editText) {
        return editText != null
                && (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || editText.getInputType() == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public final boolean isPasswordShown() {
        return editText != null && (editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
