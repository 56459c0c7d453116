/*
 * withClash and withProfile run a block on the caller's coroutine, with ClashClient or the shared
 * ProfileStore as its receiver. startClashService returns without starting the service while VPN
 * consent is missing, so the caller asks for consent and then calls it again.
 */
package com.github.lorbevio.client.common.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.lorbevio.client.common.Global
import com.github.lorbevio.client.remote.ClashClient
import com.github.lorbevio.client.remote.Remote
import com.github.lorbevio.client.service.ClashService
import com.github.lorbevio.client.service.ProfileStore
import java.util.Locale
import kotlin.reflect.KClass

/** The app's own helpers: intents, the proxy service, the clients and byte counts. */
object Helpers {
    /**
     * Builds the name from Global.application, so that must be assigned first.
     */
    fun getComponentName(kClass: KClass<*>): ComponentName = ComponentName(Global.application, kClass.java)

    fun Context.getIntent(kClass: KClass<out Activity>): Intent = Intent(this, kClass.java)

    inline fun <reified T : Activity> Context.getIntent(): Intent = getIntent(T::class)

    /** Starts the proxy service, or returns the VPN consent intent to ask for first. */
    fun startClashService(context: Context): Intent? {
        // prepare returns null once the user has agreed. Only then is the service started.
        VpnService.prepare(context)?.let { return it }
        // A service started this way must call startForeground promptly. ClashService does this
        // first in onStartCommand.
        context.startForegroundService(Intent(context, ClashService::class.java))
        return null
    }

    fun stopClashService(context: Context) {
        context.stopService(Intent(context, ClashService::class.java))
    }

    suspend fun <T> withClash(block: suspend ClashClient.() -> T): T = ClashClient.block()

    /**
     * Remote.profiles exists only after the first activity was created. Calling this any earlier
     * throws.
     */
    suspend fun <T> withProfile(block: suspend ProfileStore.() -> T): T = Remote.profiles.block()

    fun Long.asBytesString(): String {
        val units = arrayOf("B", "KiB", "MiB", "GiB", "TiB")
        var value = toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the unit reaches TiB. For example, 1536
        // becomes 1.50 KiB, and 2048 GiB's worth of bytes stays at 2048.00 GiB's next unit, 2.00
        // TiB.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Counts under 1024 print as the exact integer, such as "5 B". Larger units get two
        // decimals with a dot, as Locale.ROOT formats them.
        return if (unit == 0) "$this B" else String.format(Locale.ROOT, "%.2f %s", value, units[unit])
    }
}
