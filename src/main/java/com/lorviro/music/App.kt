package com.lorviro.music

import android.app.Application
import android.content.Context
import unnamed.ActivityTracker2

/** The application: tracks the activity stack from the start. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        ActivityTracker2.instance.registerLifecycle(this)
    }

    companion object {
        private lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
