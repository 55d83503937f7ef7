/*
 * Watches the system accelerometer-rotation setting through a ContentResolver and forwards each
 * change to at most one listener. Call setListener, then register, and later unregister with the
 * same instance.
 */
package com.lorviro.trim_base_plugin.orientation;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public final class RotationObserver extends ContentObserver {

    public final ContentResolver resolver;
    public RotationListener listener;

    public RotationObserver(Handler handler, ContentResolver resolver) {
        super(handler);
        this.resolver = resolver;
    }

    public final void setListener(RotationListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the resolver is null; passing false means URIs below the setting's URI are
     * not watched.
     */
    public final void register() {
        if (resolver == null) return;
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
    }

    public final void unregister() {
        if (resolver == null) return;
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // With no listener set, the change is simply dropped.
        if (null == listener) return;
        if (null != listener) listener.onRotationChanged();
    }

    public interface RotationListener {
        void onRotationChanged();
    }
}
