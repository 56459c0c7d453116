/*
 * Drives the form that LoginActivity opens to register or to find a password, with email codes
 * kept in PanelServer's mailbox. The form hands the address and password back to the login screen
 * as a result. Each test then logs in, and the panel answers that there is no plan yet. With a
 * whitelist, registering builds the address from a name and a chosen suffix; finding a password
 * always takes the full address.
 */
package com.github.lorbevio.client

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RegAndFindTest : AppTest() {
    /** Logging in with these, the account answers: it has no plan yet. */
    private fun logsIn(login: LoginActivity) {
        login.click(R.id.login_btn)
        alertUntil(R.string.tip_no_subscribe)
    }

    @Test
    fun `register with a whitelist picks a suffix, outlives a failed send, counts down and fills the login form`() {
        panel.emailWhitelistSuffix = listOf("a.example", "b.example")
        val login = loginScreen()
        val form = openRegAndFind(login, R.id.no_account_text)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.email_suffix).visibility)
        // Position 1 picks the second suffix, so the address becomes the typed name at that
        // domain.
        form.findViewById<Spinner>(R.id.email_suffix).setSelection(1)
        form.type(R.id.account_input, "alice")
        // The panel answers this first request with a 502 HTML page and clears the flag, so
        // waiting on the flag waits for the failed request. The form still sends a second time,
        // and that send gets a code.
        panel.failNextMail = true
        form.click(R.id.send_code)
        idleUntil { !panel.failNextMail }
        form.click(R.id.send_code)
        idleUntil { toast()?.startsWith(app.getString(R.string.email_send)) == true }
        val sendCode = form.findViewById<Button>(R.id.send_code)
        assertFalse(sendCode.isEnabled)
        // The countdown starts at 60: after 59 seconds the button is still off, and after 61 it is
        // on again with its own label.
        assertEquals(app.getString(R.string.count_down, "60"), sendCode.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertFalse(sendCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(sendCode.isEnabled)
        assertEquals(app.getString(R.string.send_code), sendCode.text.toString())

        submit(form, "alice@b.example", PASSWORD)
        returnResult(form, login)
        assertEquals("alice@b.example", login.text(R.id.account_input))
        assertEquals(PASSWORD, login.text(R.id.password_input))
        logsIn(login)
    }

    @Test
    fun `register without a whitelist takes the full address`() {
        val login = register("bob@example.com")
        assertEquals("bob@example.com", login.text(R.id.account_input))
        logsIn(login)
    }

    @Test
    fun `the form's checks and the server's message for a wrong code`() {
        panel.emailWhitelistSuffix = listOf("a.example")
        val form = openRegAndFind(loginScreen(), R.id.no_account_text)
        // Each of these checks toasts at once, before any request, so the toast is read right
        // after the click.
        fun submitsTo(message: Int) {
            form.click(R.id.submit_button)
            assertEquals(app.getString(message), toast())
        }
        submitsTo(R.string.account_required)
        form.type(R.id.account_input, "carol")
        val suffix = form.findViewById<Spinner>(R.id.email_suffix)
        // No selected suffix means no address, even with a name typed.
        suffix.onItemSelectedListener!!.onNothingSelected(suffix)
        submitsTo(R.string.email_required)
        suffix.onItemSelectedListener!!.onItemSelected(suffix, null, 0, 0)
        submitsTo(R.string.password_required)
        form.type(R.id.password_input, "short")
        submitsTo(R.string.password_too_short)
        form.type(R.id.password_input, PASSWORD)
        form.type(R.id.confirm_password_input, "password2")
        submitsTo(R.string.confirm_password_not_same)
        form.type(R.id.confirm_password_input, PASSWORD)
        submitsTo(R.string.check_code_required)
        // No code was sent for this address in this test, so the mailbox holds nothing to match
        // and the panel refuses the registration.
        form.type(R.id.check_code, "000000")
        form.click(R.id.submit_button)
        toastUntil("Incorrect email code\nIncorrect email code")
        assertFalse(form.isFinishing)
    }

    @Test
    fun `find password sends the code to the address typed, even with a whitelist, and the new password logs in, the old no longer`() {
        register("dave@example.com")
        panel.emailWhitelistSuffix = listOf("example.com")
        val login = loginScreen()
        val form = openRegAndFind(login, R.id.find_password)
        // Finding a password hides the invite code and the suffix even while a whitelist is set.
        assertEquals(View.GONE, form.findViewById<View>(R.id.invite_code).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.email_suffix).visibility)
        form.type(R.id.account_input, "dave@example.com")
        submit(form, "dave@example.com", "newpassword")
        returnResult(form, login)
        assertEquals("newpassword", login.text(R.id.password_input))
        logsIn(login)

        // The old password is refused, since forget replaced the account's password.
        login.type(R.id.password_input, PASSWORD)
        login.click(R.id.login_btn)
        toastUntil("Incorrect email or password")
    }
}
