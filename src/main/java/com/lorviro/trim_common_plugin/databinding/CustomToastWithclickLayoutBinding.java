/*
 * Inflates custom_toast_withclick_layout and holds typed references to its root FrameLayout, a
 * PressedTextView tvClickText and an AppCompatTextView tvTips. Both inflate overloads build the
 * view tree and pass it to bind, which looks up each child by ID, so callers get either a complete
 * binding or an exception.
 */
package com.lorviro.trim_common_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.welririx.libtrimkit.views.PressedTextView;
import com.lorviro.trim_common_plugin.R;

import androidx.viewbinding.ViewBinding;
import unnamed.ViewBindingUtil;

public final class CustomToastWithclickLayoutBinding implements ViewBinding {

    private final FrameLayout rootView;
    public final PressedTextView tvClickText;
    public final AppCompatTextView tvTips;

    private CustomToastWithclickLayoutBinding(FrameLayout rootView, PressedTextView tvClickText, AppCompatTextView tvTips) {
        this.rootView = rootView;
        this.tvClickText = tvClickText;
        this.tvTips = tvTips;
    }

    /**
     * Looks up tvClickText first, then tvTips; id keeps the last ID tried, so the exception names
     * whichever view was missing. A root that is not a FrameLayout fails the cast instead.
     */
    public static CustomToastWithclickLayoutBinding bind(View rootView) {
        int id = R.id.tvClickText;
        PressedTextView tvClickText = (PressedTextView) ViewBindingUtil.findChildView(rootView, id);
        if (tvClickText != null) {
            id = R.id.tvTips;
            AppCompatTextView tvTips = (AppCompatTextView) ViewBindingUtil.findChildView(rootView, id);
            if (tvTips != null) {
                return new CustomToastWithclickLayoutBinding((FrameLayout) rootView, tvClickText, tvTips);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static CustomToastWithclickLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The view is always inflated unattached and added afterwards, so parent must be non-null when
     * attachToParent is true.
     */
    public static CustomToastWithclickLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.custom_toast_withclick_layout, parent, false);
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
