/*
 * Counts live activities. The first one created opens the shared ProfileStore, and destroying the
 * last one closes it.
 */
package com.github.lorbevio.client.remote

import android.app.Activity
import android.os.Bundle
import com.github.lorbevio.client.service.ProfileStore

/** The UI's clients, open while any activity lives. */
object Remote {
    lateinit var profiles: ProfileStore
        private set

    val observer = Observer()

    class Observer {
        private var live = 0

        val activityObserver = object : ActivityObserver() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // live++ compares the count from before the increment, so only the step from 0 to
                // 1 builds a store. After every screen closed, the next screen gets a fresh store.
                if (live++ == 0) profiles = ProfileStore(activity.applicationContext)
            }

            override fun onActivityDestroyed(activity: Activity) {
                // --live compares the count after the decrement, so only the step from 1 to 0
                // closes the store.
                if (--live == 0) profiles.close()
            }
        }
    }
}
