/*
 * Opens the screens reached from the home cards and checks their lists against the panel's
 * DEFAULT_CONFIG and the stored profile. Each test starts from a logged-in home screen. The
 * proxies and settings lists need the service running, which the running helper sets up.
 */
package com.github.lorbevio.client

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import com.github.lorbevio.client.common.utils.Log
import com.github.lorbevio.client.service.ClashService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

class ScreensTest : AppTest() {
    private fun lines(screen: LinesActivity): List<String> {
        val list = screen.findViewById<ListView>(R.id.mainList)
        // The list is filled only once the data arrives, so the test waits for its adapter first.
        idleUntil { list.adapter != null }
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /** The home screen with the service running on the panel's config. */
    private fun running(email: String): MainActivityOld {
        val home = home(email)
        // A null prepare result means VPN consent is already given, so tapping status starts
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        home.click(R.id.status)
        startService(ClashService::class.java)
        return home
    }

    @Test
    fun `proxies, profiles and settings show the engine's and the store's data`() {
        val home = running("screens@example.com")
        home.click(R.id.proxies)
        // From DEFAULT_CONFIG: the select group Proxy with tokyo-1, its first member, as current,
        // then its three members indented.
        assertEquals(
            listOf("Proxy (select): tokyo-1, 0 ms", "    tokyo-1", "    paris-1", "    DIRECT"),
            lines(follow(ProxiesActivity::class.java))
        )
        home.click(R.id.profiles)
        assertEquals(listOf(app.getString(R.string.format_active_profile, "Basic")), lines(follow(ProfilesActivity::class.java)))
        home.click(R.id.settings)
        assertEquals(
            listOf("Mode: rule", "HTTP port: 7890", "SOCKS port: 7891", "Redirect port: 7892"),
            lines(follow(SettingsActivity::class.java))
        )
    }

    @Test
    fun `support shows the panel's page for the account`() {
        val home = home("support@example.com")
        home.click(R.id.support)
        // The WebView is the first child of the activity's content view.
        val page = shadowOf(follow(SupportActivity::class.java).findViewById<View>(android.R.id.content)
            .let { (it as android.view.ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl
        val authData = app.getSharedPreferences("lorbevio", Context.MODE_PRIVATE).getString("AUTH_DATA", null)
        assertEquals("https://www.panel.example/?auth_data=$authData", page)
    }

    @Test
    fun `a log file is listed, viewed and deleted`() {
        val home = home("logs@example.com")
        home.click(R.id.logs)
        val logs = follow(LogsActivity::class.java)
        val list = logs.findViewById<ListView>(R.id.mainList)
        // Exactly one log file is expected after the login, and row 0 stands for it.
        val file = Log.directory.listFiles()!!.single()
        val row = list.adapter.getView(0, null, list)
        row.performClick()
        idle()
        assertEquals(file.name, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("onLogin now length 0"))

        row.findViewById<View>(R.id.menu).performClick()
        assertEquals(false, file.exists())
        assertEquals(0, list.adapter.count)
    }
}
