/*
 * Drives LoginActivity against PanelServer: taking the panel's config on resume, a login's checks
 * and errors, and where each subscription state leads. With no plan or an expired plan, a login
 * stops at a dialog that opens a panel page. With a plan, it leads to the config download, profile
 * 0 and the home screen. A failed download stops before any profile is activated.
 */
package com.github.lorbevio.client

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.github.lorbevio.client.service.ProfileStore
import com.github.lorbevio.client.utils.VolleySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import panel.PanelServer

class LoginTest : AppTest() {
    private fun prefs() = app.getSharedPreferences("lorbevio", Context.MODE_PRIVATE)

    /** The panel page that was opened last. */
    private fun openedPage() = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data!!

    @Test
    fun `on resume the panel config is taken and the links fade in`() {
        // A non-empty whitelist comes back in the panel's config as a JSON array, which the screen
        // keeps as a list; an empty one is answered as 0.
        panel.emailWhitelistSuffix = listOf("a.example", "b.example")
        panel.appUrl = "https://web.panel.example"
        try {
            val login = loginScreen()
            assertEquals(panel.appDescription, login.text(R.id.app_description))
            assertEquals(listOf("a.example", "b.example"), login.emailWhitelistSuffix)
            assertEquals(View.VISIBLE, login.findViewById<View>(R.id.no_account_text).visibility)
            assertEquals("https://web.panel.example", prefs().getString("WEB_DOMAIN", null))
        } finally {
            panel.appUrl = null
        }
    }

    @Test
    fun `empty fields, a wrong password and an unreachable panel are told`() {
        val login = register("wrong@example.com")
        // An empty password is refused before any request: the toast shows at once and no dialog
        // opens.
        login.type(R.id.password_input, "")
        login.click(R.id.login_btn)
        assertEquals(app.getString(R.string.account_or_password_is_required), toast())
        assertNull(ShadowDialog.getLatestDialog())

        login.type(R.id.password_input, "not the password")
        login.click(R.id.login_btn)
        // The panel's own error message reaches the toast unchanged.
        toastUntil("Incorrect email or password")

        // With the panel property pointed at a loopback port that gives no answer, the same login
        // ends in the timeout message.
        System.setProperty(VolleySingleton.PANEL_PROPERTY, "http://127.0.0.1:1")
        login.click(R.id.login_btn)
        toastUntil(app.getString(R.string.timeout))
    }

    @Test
    fun `an account without a plan is offered the plan page`() {
        val login = register("unpaid@example.com")
        login.click(R.id.login_btn)
        alertUntil(R.string.tip_no_subscribe)
        // Negative opens the plan page with the account's auth_data in the query, and nothing is
        // activated.
        press(DialogInterface.BUTTON_NEGATIVE)
        val page = openedPage()
        assertEquals("https://www.panel.example/plan", page.toString().substringBefore("?"))
        assertTrue(page.getQueryParameter("auth_data")!!.isNotEmpty())
        assertNull(ProfileStore(app).queryActive())
    }

    @Test
    fun `an expired plan brings the renew prompt`() {
        val login = register("expired@example.com")
        panel.givePlan("expired@example.com", "Basic", System.currentTimeMillis() / 1000 - 60, 0, 0, GIB)
        login.click(R.id.login_btn)
        alertUntil(R.string.renew_or_not)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("/plan", openedPage().path)
    }

    @Test
    fun `a plan makes profile 0 from the panel's config and opens the home screen`() {
        val home = home("paid@example.com")
        assertEquals(MainActivityOld::class.java, home.javaClass)
        val token = prefs().getString("TOKEN", null)!!
        assertTrue(prefs().getString("AUTH_DATA", null)!!.isNotEmpty())
        val profile = ProfileStore(app).queryActive()!!
        assertEquals(0L, profile.id)
        assertEquals("Basic", profile.name)
        assertEquals(token, profile.uri.getQueryParameter("token"))
        assertTrue(profile.autoUpdate)
        // Automatic update every 20 × 60 × 1000 = 1,200,000 ms, that is twenty minutes.
        assertEquals(20 * 60 * 1000L, profile.updateInterval)
        // The saved config is exactly what the panel's getConfig served for the account's token.
        assertEquals(PanelServer.DEFAULT_CONFIG, ProfileStore(app).configFile(0).readText())
    }

    @Test
    fun `a failed download activates nothing`() {
        val login = register("noconfig@example.com")
        panel.givePlan("noconfig@example.com", "Basic", null, 0, 0, GIB)
        // The account has a plan with no expiry, so a null config makes getConfig answer 500; the
        // download toast shows, and no profile or screen follows.
        panel.profileConfig = null
        login.click(R.id.login_btn)
        idleUntil { toast()?.startsWith(app.getString(R.string.download_failure)) == true }
        assertNull(ProfileStore(app).queryActive())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
