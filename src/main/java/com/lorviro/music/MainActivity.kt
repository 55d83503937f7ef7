package com.lorviro.music

import android.os.Bundle
import com.lorviro.trim_base_plugin.orientation.OrientationFlutterActivity
import unnamed.AppEventBridge

/** The launcher page and root of the page stack, showing the shared engine. */
class MainActivity : OrientationFlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppEventBridge.instance.registerEvents(this)
    }

    override fun onDestroy() {
        AppEventBridge.instance.unregisterEvents()
        super.onDestroy()
    }
}
