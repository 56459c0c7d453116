/*
 * Base for Robolectric tests that drive the real screens against a panel server shared in the
 * companion, to which every Volley request is rewritten. startApp, loginScreen, register and home
 * walk from launch to a logged-in screen. idle and idleUntil pump the main looper while answers
 * come back from other threads. Every activity and service created through these helpers is
 * recorded and closed after each test.
 */
package com.github.lorbevio.client

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.github.lorbevio.client.utils.VolleySingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** Runs the app under Robolectric against the panel stand-in, as Android would join its parts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every activity launched through launch, in launch order, for closeAll.
     */
    private val activities = mutableListOf<ActivityController<*>>()
    /**
     * Services started through startService, kept until closeServices destroys them.
     */
    private val services = mutableListOf<ServiceController<*>>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtPanel() {
        // The panel lives in the companion and is shared by every test, so its settings are reset
        // before each test so that no change leaks between tests.
        System.setProperty(VolleySingleton.PANEL_PROPERTY, panel.address())
        panel.emailWhitelistSuffix = listOf()
        panel.profileConfig = PanelServer.DEFAULT_CONFIG
        panel.failNextMail = false
    }

    /** Android finishes what the test left open. */
    @After
    fun closeAll() {
        closeServices()
        // Closed newest first, so each screen goes before the one that opened it.
        activities.reversed().forEach { it.close() }
        idle()
    }

    /** Android destroys the services that were stopped. */
    fun closeServices() {
        services.forEach { it.destroy() }
        services.clear()
        // Runs the work the destroy calls posted to the main looper.
        idle()
    }

    /**
     * setup drives the activity through create, start, resume and visible, so the returned screen
     * is already showing.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).also { activities += it }.setup().get()

    /** The launcher activity, then each activity it started, until one stays: the screen the app lands on. */
    fun startApp(): Activity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity = launch(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher)
        while (true) {
            idle()
            // nextStartedActivity consumes the intent, so each started activity is opened once.
            // When none is left, the current screen is where the app stays.
            val next = shadowOf(app).nextStartedActivity ?: return screen
            screen = launch(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
        }
    }

    /** Opens the activity that was started last, which must be of that type. */
    fun <T : Activity> follow(type: Class<T>): T {
        // peek only looks, so the next line still reads the same intent.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // Fails the test when an activity of another type was started.
        assertEquals(type.name, intent.component?.className)
        return launch(type, intent)
    }

    /** Starts the service the app asked for, as Android would. */
    fun <T : android.app.Service> startService(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent.component?.className)
        // Runs onCreate and then onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(type, intent).also { services += it }.create().startCommand(0, 1).get()
    }

    /** The login screen once the panel's config has loaded. */
    fun loginScreen(): LoginActivity {
        val login = startApp() as LoginActivity
        // Polls until the find_password view turns visible.
        idleUntil { login.findViewById<View>(R.id.find_password).visibility == View.VISIBLE }
        return login
    }

    /** Opens RegAndFindActivity from a login link, as the login screen asks for it. */
    fun openRegAndFind(login: LoginActivity, link: Int): RegAndFindActivity {
        login.click(link)
        // Opens the intent the click started, without waiting.
        return launch(RegAndFindActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /** Fills the form with the code the panel mailed to email and submits it. */
    fun submit(form: RegAndFindActivity, email: String, password: String) {
        // Clearing the mailbox first makes the wait below see the code from this request, not an
        // older one.
        panel.mailbox.remove(email)
        form.click(R.id.send_code)
        idleUntil { panel.mailbox[email] != null }
        form.type(R.id.password_input, password)
        form.type(R.id.confirm_password_input, password)
        form.type(R.id.check_code, panel.mailbox[email]!!)
        form.click(R.id.submit_button)
        // The form finishing marks that it was accepted. A form that stays open fails the test
        // after the ten-second limit.
        idleUntil { form.isFinishing }
    }

    /** The form's result handed back to the login screen, as Android does. */
    fun returnResult(form: RegAndFindActivity, login: LoginActivity) =
        shadowOf(login).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)

    /** Registers an account through the app; the login screen comes back filled in. */
    fun register(email: String, password: String = PASSWORD): LoginActivity {
        val login = loginScreen()
        val form = openRegAndFind(login, R.id.no_account_text)
        form.type(R.id.account_input, email)
        submit(form, email, password)
        returnResult(form, login)
        return login
    }

    /** A new account that buys a plan (expiry in seconds, null for none) and logs in: the home screen. */
    fun home(email: String, expiredAt: Long? = System.currentTimeMillis() / 1000 + 86_400): MainActivityOld {
        // With the default expiry, now in seconds plus 86_400, the plan ends one day ahead.
        val login = register(email)
        // The plan is given after registering and before login, so login sees an account that has
        // a plan.
        panel.givePlan(email, "Basic", expiredAt, GIB, GIB, 10 * GIB)
        login.click(R.id.login_btn)
        return follow(MainActivityOld::class.java)
    }

    /**
     * Runs the tasks already due on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the answers from the panel (other threads) make condition true. */
    fun idleUntil(condition: () -> Boolean) {
        // Ten-second deadline. The thread sleeps 10 ms between checks so panel threads can answer,
        // and the check throws IllegalStateException once the deadline passes.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Null until any toast has been shown.
     */
    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    fun toastUntil(text: String) = idleUntil { toast() == text }

    /** Waits for an alert dialog with that message. */
    fun alertUntil(message: Int) =
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message == app.getString(message) }

    /**
     * Sets the text directly, with no key events.
     */
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Runs what the click posted to the looper.
        idle()
    }

    /** A button of the dialog shown last (its click comes through the looper). */
    fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** A part (title or summary) of a card on the screen. */
    fun Activity.card(id: Int, part: Int): String = findViewById<View>(id).findViewById<TextView>(part).text.toString()

    /** The activity's name and the texts it shows. */
    fun describe(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // Skips hidden views and their subtrees. Buttons and EditTexts count as TextViews.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        // For example, a LogsActivity listing one file yields "LogsActivity", then each shown text
        // on its own line, indented two spaces.
        return (listOf(activity.javaClass.simpleName) + texts.map { "  $it" }).joinToString("\n")
    }

    companion object {
        val panel = PanelServer()
        const val PASSWORD = "password1"
        /**
         * 1,073,741,824 bytes.
         */
        const val GIB = 1024L * 1024 * 1024
    }
}
