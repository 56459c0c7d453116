/*
 * Covers starting and stopping ClashService from the home screen, reloading a committed profile,
 * and a start with no profile. It also tests the bridge objects and the engine. The home cards
 * follow the running service, so each check waits until a card's text changes. The last two tests
 * call Bridge directly: they start the engine on a temporary config file and stop it in every
 * case.
 */
package com.github.lorbevio.client

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import bridge.Bridge
import bridge.ProxyGroupItem
import bridge.TunnelGeneral
import com.github.lorbevio.client.remote.Broadcasts
import com.github.lorbevio.client.service.ClashService
import com.github.lorbevio.client.service.ProfileStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import panel.PanelServer

class ServiceTest : AppTest() {
    @Test
    fun `the status card starts and stops the service, the cards follow it`() {
        val home = home("runner@example.com")
        // The consent intent is made resolvable and returned by prepare, so the tap asks for
        // consent instead of starting.
        val consent = Intent("com.android.vpndialogs.ConfirmDialog")
        shadowOf(app.packageManager).addResolveInfoForIntent(consent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vpndialogs"; name = "ConfirmDialog" }
        })
        ShadowVpnService.setPrepareResult(consent)
        home.click(R.id.status)
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(40000, asked.requestCode)
        // Consent is granted: prepare now gives null and RESULT_OK goes back to the home screen,
        // which then starts the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null)
        startService(ClashService::class.java)
        idleUntil { home.card(R.id.proxies, android.R.id.summary) == app.getString(R.string.rule_mode) }
        assertTrue(Broadcasts.clashRunning)
        assertEquals(app.getString(R.string.running), home.card(R.id.status, android.R.id.title))
        // Nothing has been forwarded yet, hence 0 B.
        assertEquals(app.getString(R.string.format_traffic_forwarded, "0 B"), home.card(R.id.status, android.R.id.summary))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.proxies).visibility)
        assertEquals(app.getString(R.string.format_profile_activated, "Basic"), home.card(R.id.profiles, android.R.id.summary))

        // a commit of the active profile is loaded again
        panel.profileConfig = PanelServer.DEFAULT_CONFIG.replace("mode: rule", "mode: global")
        ProfileStore(app).commitAsync(0)
        idleUntil { home.card(R.id.proxies, android.R.id.summary) == app.getString(R.string.global_mode) }

        home.click(R.id.status)
        closeServices()
        assertFalse(Broadcasts.clashRunning)
        assertEquals(app.getString(R.string.tap_to_start), home.card(R.id.status, android.R.id.summary))
        assertEquals(View.GONE, home.findViewById<View>(R.id.proxies).visibility)
    }

    @Test
    fun `with no active profile the start fails with the reason`() {
        val home = home("noprofile@example.com")
        ProfileStore(app).delete(0)
        ShadowVpnService.setPrepareResult(null)
        home.click(R.id.status)
        startService(ClashService::class.java)
        // The failure toast joins the general message and the reason on two lines.
        toastUntil(app.getString(R.string.start_failure) + "\n" + app.getString(R.string.no_active_profile))
        assertFalse(Broadcasts.clashRunning)
    }

    @Test
    fun `bridge objects hold their fields natively and compare by them`() {
        val a = ProxyGroupItem().apply { name = "a"; type = "select"; current = "x"; delay = 120 }
        val b = ProxyGroupItem().apply { name = "a"; type = "select"; current = "x"; delay = 120 }
        // Each object has its own native refnum, yet equality and the hash go by the fields alone;
        // changing delay breaks equality.
        assertNotEquals(a.refnum, b.refnum)
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertEquals("ProxyGroupItem{Name:a,Type:select,Current:x,Delay:120,}", a.toString())
        b.delay = 0
        assertNotEquals(a, b)

        val general = TunnelGeneral().apply { mode = "rule"; httpPort = 1; socksPort = 2 }
        assertEquals(TunnelGeneral().apply { mode = "rule"; httpPort = 1; socksPort = 2 }, general)
        assertEquals("TunnelGeneral{Mode:rule,HTTPPort:1,SocksPort:2,RedirectPort:0,}", general.toString())
        // Unset fields print as null for the mode and 0 for the ports.
        assertEquals("TunnelGeneral{Mode:null,HTTPPort:0,SocksPort:0,RedirectPort:0,}", TunnelGeneral().toString())
    }

    @Test
    fun `the engine reads a config's groups and refuses a bad one`() {
        val config = File.createTempFile("config", ".yaml").apply { writeText(PanelServer.DEFAULT_CONFIG) }
        try {
            Bridge.start(config.path)
            val proxies = mutableListOf<String>()
            Bridge.queryProxyGroup("Proxy").queryAllProxies { proxies += it }
            assertEquals(listOf("tokyo-1", "paris-1", "DIRECT"), proxies)
            // socks-port 7891 from DEFAULT_CONFIG, read back as a Long.
            assertEquals(7891L, Bridge.queryGeneral().socksPort)

            config.writeText("mode: fast\n")
            // A config with an unknown mode is refused with a message naming the file, and the
            // engine keeps the config it had, still in rule mode.
            assertEquals("unknown mode 'fast' in ${config.path}", assertThrows(Exception::class.java) { Bridge.start(config.path) }.message)
            assertEquals("rule", Bridge.queryGeneral().mode)
        } finally {
            // Runs even when a check fails, so the engine is not left running.
            Bridge.stop()
            config.delete()
        }
    }
}
