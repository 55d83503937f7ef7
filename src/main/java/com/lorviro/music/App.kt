package com.lorviro.music

import android.app.Application
import android.content.Context
import unnamed.ActivityTracker2
import unnamed.DeviceIdUtils
import unnamed.HttpConfigProvider
import unnamed.RouteManager

/** The application: tracks the activity stack and the routes from the start. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        ActivityTracker2.instance.registerLifecycle(this)
        RouteManager.install()
        HttpConfigProvider.init(this)
        DeviceIdUtils.init(this)
    }

    companion object {
        private lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
