/*
 * Sets up app-wide logging, activity tracking, routing, HTTP config and device id when the process
 * starts, and keeps the application context for code that has none of its own.
 */
package com.lorviro.music

import android.app.Application
import android.content.Context
import java.io.File
import unnamed.ActivityStackTracker
import unnamed.DeviceIdUtils
import unnamed.FileLogger
import unnamed.HttpConfigProvider
import unnamed.RouteManager

/** The application: tracks the activity stack and the routes from the start. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first so the initializers below can call getAppContext; reading it before
        // onCreate throws, since the field is lateinit.
        appContext = this
        FileLogger.instance.initFileLogger(File(filesDir, "logs/trim.log").path)
        ActivityStackTracker.instance.registerLifecycle(this)
        RouteManager.install()
        HttpConfigProvider.init(this)
        DeviceIdUtils.init(this)
    }

    companion object {
        private lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
