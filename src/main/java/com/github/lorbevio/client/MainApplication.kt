/*
 * Sets up shared state when the process starts: it stores the application in Global, installs
 * intent factories that open MainActivityOld as a fresh task, and registers the Remote and
 * Broadcasts activity observers.
 */
package com.github.lorbevio.client

import android.app.Application
import android.content.Context
import android.content.Intent
import com.github.lorbevio.client.common.Global
import com.github.lorbevio.client.common.utils.Helpers
import com.github.lorbevio.client.remote.Broadcasts
import com.github.lorbevio.client.remote.Remote

class MainApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so Global.application is set before any other
        // startup code runs.
        Global.application = this
    }

    override fun onCreate() {
        super.onCreate()

        // Each call builds a new Intent, and its flags clear the existing task.
        Global.openMainIntent = {
            Intent(Intent.ACTION_MAIN).apply {
                component = Helpers.getComponentName(MainActivityOld::class)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        // Builds the same intent as openMainIntent.
        Global.openProfileIntent = {
            Intent(Intent.ACTION_MAIN).apply {
                component = Helpers.getComponentName(MainActivityOld::class)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        registerActivityLifecycleCallbacks(Remote.observer.activityObserver)
        registerActivityLifecycleCallbacks(Broadcasts.observer.activityObserver)
    }
}
