package com.lorviro.trim_common_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorviro.trim_common_plugin.R$id;
import com.lorviro.trim_common_plugin.R$layout;

import androidx.viewbinding.ViewBinding;
import unnamed.ViewBindingUtil;

/**
 * Inflates view_trim_toast and holds typed references to its LinearLayout root, which doubles as
 * toastContentLayout, plus a Button and a TextView found by ID. inflate builds the tree and hands
 * it to bind, which yields a complete binding or throws.
 */
public final class ViewTrimToastBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final Button toastActionButton;
    /**
     * Same object as rootView; it is never looked up as a separate child.
     */
    public final LinearLayout toastContentLayout;
    public final TextView toastMessage;

    private ViewTrimToastBinding(LinearLayout rootView, Button toastActionButton,
                                 LinearLayout toastContentLayout, TextView toastMessage) {
        this.rootView = rootView;
        this.toastActionButton = toastActionButton;
        this.toastContentLayout = toastContentLayout;
        this.toastMessage = toastMessage;
    }

    /**
     * Finds toast_action_button, then toast_message, keeping the last ID tried so the exception
     * names the missing view. The root is cast to LinearLayout only after the button is found, so
     * a missing button is reported before any cast failure.
     */
    public static ViewTrimToastBinding bind(View rootView) {
        int id = R$id.toast_action_button;
        Button toastActionButton = (Button) ViewBindingUtil.findChildView(rootView, id);
        if (toastActionButton != null) {
            LinearLayout toastContentLayout = (LinearLayout) rootView;
            id = R$id.toast_message;
            TextView toastMessage = (TextView) ViewBindingUtil.findChildView(rootView, id);
            if (toastMessage != null) {
                return new ViewTrimToastBinding((LinearLayout) rootView, toastActionButton,
                        toastContentLayout, toastMessage);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static ViewTrimToastBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root is inflated unattached and added afterwards, so parent must be non-null when
     * attachToParent is true.
     */
    public static ViewTrimToastBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R$layout.view_trim_toast, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
