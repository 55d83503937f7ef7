package com.lorviro.music

import android.app.Application
import android.content.Context
import java.io.File
import unnamed.ActivityTracker2
import unnamed.FileLogger
import unnamed.RouteManager

/** The application: tracks the activity stack and the routes from the start. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        FileLogger.instance.initFileLogger(File(filesDir, "logs/trim.log").path)
        ActivityTracker2.instance.registerLifecycle(this)
        RouteManager.install()
    }

    companion object {
        private lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
