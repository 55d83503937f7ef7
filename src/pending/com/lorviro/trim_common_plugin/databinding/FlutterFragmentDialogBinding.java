package com.lorviro.trim_common_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorviro.trim_common_plugin.R$layout;

import androidx.viewbinding.ViewBinding;

/**
 * Inflates flutter_fragment_dialog and wraps its root FrameLayout, which bind also exposes as
 * layoutFragment without searching for any child. Both inflate overloads end in bind.
 */
public final class FlutterFragmentDialogBinding implements ViewBinding {

    private final FrameLayout rootView;
    public final FrameLayout layoutFragment;

    private FlutterFragmentDialogBinding(FrameLayout rootView, FrameLayout layoutFragment) {
        this.rootView = rootView;
        this.layoutFragment = layoutFragment;
    }

    /**
     * Only a null root is rejected here, with a NullPointerException carrying the message
     * rootView; a root that is not a FrameLayout fails the cast with ClassCastException.
     */
    public static FlutterFragmentDialogBinding bind(View rootView) {
        if (rootView != null) {
            FrameLayout layoutFragment = (FrameLayout) rootView;
            return new FlutterFragmentDialogBinding((FrameLayout) rootView, layoutFragment);
        }
        throw new NullPointerException("rootView");
    }

    public static FlutterFragmentDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent, since the root is added to it after being
     * inflated unattached.
     */
    public static FlutterFragmentDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R$layout.flutter_fragment_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
