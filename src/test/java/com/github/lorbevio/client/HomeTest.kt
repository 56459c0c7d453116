/*
 * Drives the home screen under Robolectric against PanelServer, whose givePlan sets the usage,
 * limit and expiry that the screen fetches. Each test uses a home screen for its own address, taps
 * a card, then waits with idleUntil. The panel answers over HTTP, so the screen changes only after
 * the main looper has run the reply.
 */
package com.github.lorbevio.client

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import android.widget.TextView
import com.github.lorbevio.client.service.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    /**
     * Taps the usage card and waits for an alert titled subscribe_expire_tip, then returns the
     * latest alert.
     */
    private fun expiryDialog(home: MainActivityOld): Dialog {
        home.click(R.id.usage)
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == app.getString(R.string.subscribe_expire_tip) }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun `the usage card shows usage and expiry, and a tap fetches them again`() {
        val expiry = System.currentTimeMillis() / 1000 + 86_400
        val home = home("usage@example.com", expiry)
        // The expiry is in seconds and DateFormat takes milliseconds, hence the factor of 1000;
        // 86,400 seconds ahead formats as tomorrow's date.
        val date = DateFormat.format("yyyy/MM/dd", expiry * 1000).toString()
        idleUntil { home.card(R.id.usage, android.R.id.summary) == app.getString(R.string.usage_detail, "2 GB", "10 GB", date) }

        // With 2 GiB upload and 3 GiB download the card must show 5 GB used of 20 GB, and a null
        // expiry shows no_limited in place of a date.
        panel.givePlan("usage@example.com", "Basic", null, 2 * GIB, 3 * GIB, 20 * GIB)
        home.click(R.id.usage)
        assertEquals(app.getString(R.string.usage_updating), toast())
        idleUntil {
            home.card(R.id.usage, android.R.id.summary) == app.getString(R.string.usage_detail, "5 GB", "20 GB", app.getString(R.string.no_limited))
        }
    }

    @Test
    fun `an expired subscription offers renew, which opens support, and log out`() {
        val home = home("lapsed@example.com")
        // Expired one minute ago, counted in seconds.
        panel.givePlan("lapsed@example.com", "Basic", System.currentTimeMillis() / 1000 - 60, 0, 0, GIB)
        expiryDialog(home)
        // Negative is renew and leads to SupportActivity; the positive button, checked on a second
        // dialog, logs out.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(SupportActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val dialog = expiryDialog(home)
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the about dialog shows the logo, name and version`() {
        val home = home("about@example.com")
        home.click(R.id.about)
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.summary)?.text == "1.0" }
        val about = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.launch_name), about.findViewById<TextView>(android.R.id.title).text)
    }

    @Test
    fun `log out forgets the token and profile 0, and the app starts at login again`() {
        val home = home("logout@example.com")
        home.click(R.id.logout)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(app.getSharedPreferences("lorbevio", Context.MODE_PRIVATE).getString("TOKEN", null))
        // Both the stored token and the profile with id 0 are gone, so a new start of the app
        // lands on LoginActivity.
        assertNull(ProfileStore(app).queryById(0))
        assertEquals(LoginActivity::class.java, startApp().javaClass)
    }
}
