/*
 * A VPN service that runs the engine, in the foreground, on the active profile's config file.
 * onStartCommand shows the notification and loads the profile, and every profile-changed broadcast
 * loads it again. Any failed load reports its reason through Broadcasts and stops the service.
 * While the loaded profile has autoUpdate, a coroutine downloads it again every updateInterval;
 * ProfileStore then broadcasts the change for the active profile, which leads to another load.
 * onDestroy stops the engine and reports a requested stop only if a start was reported.
 */
package com.github.lorbevio.client.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import bridge.Bridge
import com.github.lorbevio.client.R
import com.github.lorbevio.client.common.Global
import com.github.lorbevio.client.common.utils.Log
import com.github.lorbevio.client.remote.Broadcasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs the engine on the active profile in the foreground, and keeps that profile up to date. */
class ClashService : VpnService(), CoroutineScope by MainScope() {
    private lateinit var profiles: ProfileStore
    private var updateJob: Job? = null

    /**
     * Reports only a successful reload. On failure, load has already reported the stop.
     */
    private val profileChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (load()) Broadcasts.sendProfileLoaded()
        }
    }

    override fun onCreate() {
        super.onCreate()
        profiles = ProfileStore(this)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. ProfileStore addresses its
        // broadcast to this package, so that broadcast still arrives.
        registerReceiver(profileChanged, IntentFilter(ProfileStore.ACTION_PROFILE_CHANGED), RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before load, so the service is already in the foreground when a failed load stops
        // it.
        startForeground(1, notification())
        if (load()) Broadcasts.sendStarted()
        // If the system kills the service, it is not recreated on its own.
        return START_NOT_STICKY
    }

    /** Loads the active profile into the engine; when it can't, stops with the reason. */
    private fun load(): Boolean {
        val profile = profiles.queryActive()
        try {
            // A missing active profile is thrown so that it takes the same stop path, with
            // no_active_profile as the reason.
            if (profile == null) throw Exception(getString(R.string.no_active_profile))
            Bridge.start(profiles.configFile(profile.id).path)
        } catch (e: Exception) {
            Log.d("Proxy service stopped: ${e.message}")
            Broadcasts.sendStopped(e.message)
            // Leads to onDestroy, which stops the engine. By then sendStopped has cleared
            // clashRunning, so no second stop event follows.
            stopSelf()
            return false
        }
        Log.d("Proxy service loaded ${profile.name}")
        // Every load replaces the earlier update loop, so only the profile loaded last is
        // refreshed.
        updateJob?.cancel()
        if (profile.autoUpdate) updateJob = launch {
            while (isActive) {
                // The delay comes first, so the first download happens one interval after loading.
                // For example, 3_600_000 means one download per hour.
                delay(profile.updateInterval)
                try {
                    // A success on the active profile broadcasts a change, which reloads the
                    // engine and replaces this loop. A failure is logged and the loop continues.
                    profiles.commitAsync(profile.id).await()
                } catch (e: Exception) {
                    Log.d("Update of ${profile.name} failed: ${e.message}")
                }
            }
        }
        return true
    }

    private fun notification(): Notification {
        // Creating a channel that already exists changes nothing, so this runs on every start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.launch_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(getString(R.string.launch_name))
            .setContentText(getString(R.string.running))
            .setContentIntent(PendingIntent.getActivity(this, 0, Global.openMainIntent(), PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    override fun onDestroy() {
        // Order matters. The receiver and the update loop stop before the engine, so nothing
        // reloads the engine during shutdown.
        unregisterReceiver(profileChanged)
        cancel()
        Bridge.stop()
        if (Broadcasts.clashRunning) Broadcasts.sendStopped(null)
        profiles.close()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "service"
    }
}
