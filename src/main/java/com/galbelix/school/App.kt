/*
 * Keeps the running Application in a static slot set in onCreate; reading instance before that
 * throws.
 */
package com.galbelix.school

import android.app.Application

/** Holds the application context for helpers called without one, such as ToastUtils. */
class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
