/*
 * Inflates flutter_fragment_dialog_v2 and exposes typed references to its views: the root
 * FrameLayout, which also serves as layoutContainer, a child FrameLayout layoutFragment and a
 * plain View mScrollHolder. bind resolves both children by ID and throws if one is absent; both
 * inflate overloads go through bind.
 */
package com.lorviro.trim_common_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorviro.trim_common_plugin.R;

import androidx.viewbinding.ViewBinding;
import unnamed.ViewBindingUtil;

public final class FlutterFragmentDialogV2Binding implements ViewBinding {

    private final FrameLayout rootView;
    /**
     * Same object as rootView; bind casts the root itself rather than searching for a child with
     * this ID.
     */
    public final FrameLayout layoutContainer;
    public final FrameLayout layoutFragment;
    public final View mScrollHolder;

    private FlutterFragmentDialogV2Binding(FrameLayout rootView,
                                           FrameLayout layoutContainer,
                                           FrameLayout layoutFragment,
                                           View mScrollHolder) {
        this.rootView = rootView;
        this.layoutContainer = layoutContainer;
        this.layoutFragment = layoutFragment;
        this.mScrollHolder = mScrollHolder;
    }

    /**
     * Looks up layout_fragment before mScrollHolder; on the first miss, id still holds that view's
     * ID, so the exception message reports it by resource name. A root that is not a FrameLayout
     * fails the cast first.
     */
    public static FlutterFragmentDialogV2Binding bind(View rootView) {
        FrameLayout layoutContainer = (FrameLayout) rootView;
        int id = R.id.layout_fragment;
        FrameLayout layoutFragment = (FrameLayout) ViewBindingUtil.findChildView(rootView, id);
        if (layoutFragment != null) {
            id = R.id.mScrollHolder;
            View mScrollHolder = ViewBindingUtil.findChildView(rootView, id);
            if (mScrollHolder != null) {
                return new FlutterFragmentDialogV2Binding((FrameLayout) rootView, layoutContainer, layoutFragment, mScrollHolder);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static FlutterFragmentDialogV2Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false, because addView is called on it after
     * inflation.
     */
    public static FlutterFragmentDialogV2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.flutter_fragment_dialog_v2, parent, false);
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
