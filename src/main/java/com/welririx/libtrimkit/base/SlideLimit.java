package com.welririx.libtrimkit.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * By default iContext is null and vertical drag is disabled. Kotlin reads the getters as
 * properties and implementers override them as functions.
 */
public interface SlideLimit {
    default Context getIContext() {
        return null;
    }

    default View getScrollContent() {
        return null;
    }

    default ViewGroup getScrollerLayout() {
        return null;
    }

    default boolean canDragUp() {
        return false;
    }

    default boolean canDragDown() {
        return false;
    }
}
