/*
 * Converts the native Bridge queries into Kotlin types. Every call goes straight into the engine
 * on the caller's thread.
 */
package com.github.lorbevio.client.remote

import bridge.Bridge
import bridge.ProxyGroupItem
import com.github.lorbevio.client.core.model.General
import java.util.Locale

/** The UI's queries to the engine. */
object ClashClient {
    fun queryBandwidth(): Long = Bridge.queryBandwidth()

    fun queryGeneral(): General = Bridge.queryGeneral().let {
        // The mode is upper-cased before valueOf, so "rule" maps to RULE. Any other word throws
        // IllegalArgumentException.
        General(
            General.Mode.valueOf(it.mode.uppercase(Locale.ROOT)),
            it.httpPort.toInt(), it.socksPort.toInt(), it.redirectPort.toInt()
        )
    }

    fun queryProxyGroups(): List<ProxyGroupItem> {
        val names = mutableListOf<String>()
        Bridge.queryProxyGroupNames { names += it }
        // Names for which the engine returns no group (null) are dropped from the result.
        return names.mapNotNull { Bridge.queryProxyGroup(it) }
    }
}
