/*
 * Tracks live BaseActivity screens through lifecycle callbacks. Each send call records whether the
 * engine runs and launches the matching hook in every screen's own scope.
 */
package com.github.lorbevio.client.remote

import android.app.Activity
import android.os.Bundle
import com.github.lorbevio.client.BaseActivity
import kotlinx.coroutines.launch

/** The proxy service's events, passed to every live screen. */
object Broadcasts {
    /**
     * Volatile, so a write here is seen at once by reads on any thread.
     */
    @Volatile
    var clashRunning = false
        private set

    val observer = Observer()

    class Observer {
        // Only BaseActivity screens are added, and each is removed when it is destroyed.
        val activities = mutableListOf<BaseActivity>()

        val activityObserver = object : ActivityObserver() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is BaseActivity) activities += activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }
        }
    }

    fun sendStarted() {
        clashRunning = true
        dispatch { onClashStarted() }
    }

    /** reason is null for a stop that was asked for. */
    fun sendStopped(reason: String?) {
        // Cleared before dispatching. ClashService.onDestroy checks this flag, so a stop that was
        // already reported is not sent again.
        clashRunning = false
        dispatch { onClashStopped(reason) }
    }

    fun sendProfileLoaded() = dispatch { onClashProfileLoaded() }

    /**
     * Iterates over a copy, so a screen created or destroyed during dispatch doesn't disturb the
     * loop. A hook runs in its screen's scope, which BaseActivity cancels on destroy.
     */
    private fun dispatch(event: suspend BaseActivity.() -> Unit) =
        observer.activities.toList().forEach { it.launch { it.event() } }
}
