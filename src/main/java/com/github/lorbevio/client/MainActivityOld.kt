/*
 * Drives the main screen, which shows whether the Clash service runs, its forwarded traffic, the
 * current mode and active profile, and the user's subscription usage and expiry, and sends taps on
 * to other screens. The profile, start and stop callbacks and onStart all lead into
 * updateClashStatus. That method repaints the status card and, while the service runs, keeps one
 * polling coroutine in bandwidthJob, which onStop cancels. On creation, usage is fetched with
 * Volley using a stored token, and the user is sent to LoginActivity when no profile with id 0
 * exists. Starting the service may first need VPN permission, which comes back through
 * onActivityResult under request code 40000.
 */
package com.github.lorbevio.client

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.text.format.DateFormat
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.github.lorbevio.client.common.utils.Helpers.getIntent
import com.github.lorbevio.client.common.utils.Helpers.startClashService
import com.github.lorbevio.client.common.utils.Helpers.stopClashService
import com.github.lorbevio.client.common.utils.Helpers.withClash
import com.github.lorbevio.client.common.utils.Helpers.withProfile
import com.github.lorbevio.client.common.utils.Helpers.asBytesString
import com.github.lorbevio.client.core.model.General
import com.github.lorbevio.client.design.view.ColorfulTextCard
import com.github.lorbevio.client.design.view.TextCard
import com.github.lorbevio.client.remote.Broadcasts
import com.github.lorbevio.client.utils.VolleySingleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.UpdateUsageDialogClickListener

class MainActivityOld : BaseActivity() {
    /**
     * Holds the single bandwidth polling coroutine, and null means none is running.
     * updateClashStatus launches a new one only while this is null, and the loop's finally block
     * clears it again when the loop ends or is cancelled.
     */
    var bandwidthJob: Job? = null

    override suspend fun onClashProfileLoaded() = updateClashStatus()

    override suspend fun onClashStarted() = updateClashStatus()

    /**
     * The status is repainted on every stop. Only a non-null reason is reported as a start
     * failure, so a stop with a null reason shows no snackbar.
     */
    override suspend fun onClashStopped(reason: String?) {
        updateClashStatus()
        if (reason != null) {
            showSnackbarException(getString(R.string.start_failure), reason)
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-running the status update here restarts the polling that onStop cancelled while the
        // screen was hidden.
        updateClashStatus()
    }

    override fun onStop() {
        super.onStop()
        // Cancelling stops the traffic polling while the screen is not visible. The loop's finally
        // block then resets the field, so the next updateClashStatus can launch a fresh job.
        bandwidthJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_old)
        launch {
            updateUsage()
            // A profile with id 0 marks a logged-in user, since logoutUser deletes it. Its absence
            // sends the user to login and closes this screen. updateUsage has already fired in its
            // own coroutine by then.
            if(withProfile { queryById(0L) } == null) {
                startActivity(getIntent(LoginActivity::class))
                finish()
            }
        }
        findViewById<TextCard>(R.id.usage).setOnClickListener{
            Toast.makeText(this, getString(R.string.usage_updating), Toast.LENGTH_SHORT).show()
            updateUsage()
        }
        findViewById<ColorfulTextCard>(R.id.status).setOnClickListener {
            if (Broadcasts.clashRunning)
                stopClashService(this)
            else {
                // A non-null intent asks the user for VPN permission first
                val intent = startClashService(this)
                // A non-null intent means permission is still missing. Request code 40000 pairs
                // with onActivityResult, which starts the service again once permission is
                // granted.
                if(intent != null) {
                    val resolved = packageManager.resolveActivity(intent, 0)
                    // When no activity can handle the permission intent, an error snackbar is
                    // shown, because startActivityForResult would throw ActivityNotFoundException.
                    if(resolved == null)
                        showSnackbarException(getString(R.string.missing_vpn_component), null)
                    else
                        startActivityForResult(intent, 40000)
                }
            }
        }
        findViewById<TextCard>(R.id.proxies).setOnClickListener {
            startActivity(getIntent(ProxiesActivity::class))
        }
        findViewById<TextCard>(R.id.profiles).setOnClickListener {
            startActivity(getIntent(ProfilesActivity::class))
        }
        findViewById<LinearLayout>(R.id.logs).setOnClickListener {
            startActivity(getIntent(LogsActivity::class))
        }
        findViewById<LinearLayout>(R.id.settings).setOnClickListener {
            startActivity(getIntent(SettingsActivity::class))
        }
        findViewById<LinearLayout>(R.id.support).setOnClickListener {
            startActivity(getIntent(SupportActivity::class))
        }
        findViewById<LinearLayout>(R.id.about).setOnClickListener {
            showAboutDialog()
        }
        findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            // A running service is stopped before the credentials are cleared and the screen
            // switches to login.
            if (Broadcasts.clashRunning)
                stopClashService(this)
            logoutUser()
        }
    }

    /**
     * When the service is running, this makes sure exactly one polling job exists, sets the
     * started look on the status card and shows the proxies card. When it is stopped, it cancels
     * polling, sets the stopped look with a tap-to-start hint and hides the proxies card.
     */
    fun updateClashStatus() {
        if (Broadcasts.clashRunning) {
            if (bandwidthJob == null) {
                bandwidthJob = launch {
                    withClash {
                        try {
                            // The loop checks both the running flag and isActive, so it ends when
                            // the service stops or the job is cancelled. Each pass writes the
                            // forwarded byte count into the status summary and then waits one
                            // second.
                            while (Broadcasts.clashRunning && isActive) {
                                val forwarded = queryBandwidth()
                                findViewById<ColorfulTextCard>(R.id.status).setSummary(
                                    getString(R.string.format_traffic_forwarded, forwarded.asBytesString())
                                )
                                delay(1000)
                            }
                        } finally {
                            bandwidthJob = null
                        }
                    }
                }
            }
            findViewById<ColorfulTextCard>(R.id.status).apply {
                setCardBackgroundColor(getColor(R.color.primaryCardColorStarted))
                setIcon(getDrawable(R.drawable.ic_started))
                setTitle(getText(R.string.running))
            }
            findViewById<TextCard>(R.id.proxies).visibility = View.VISIBLE
        } else {
            bandwidthJob?.cancel()
            findViewById<ColorfulTextCard>(R.id.status).apply {
                setCardBackgroundColor(getColor(R.color.primaryCardColorStopped))
                setIcon(getDrawable(R.drawable.ic_stopped))
                setTitle(getText(R.string.stopped))
                setSummary(getText(R.string.tap_to_start))
            }
            findViewById<TextCard>(R.id.proxies).visibility = View.GONE
        }
        // This runs in both states, so the mode and profile summaries refresh even when the
        // service is stopped. The proxies summary is updated even while that card is hidden.
        launch {
            val general = withClash { queryGeneral() }
            val profile = withProfile { queryActive() }
            // The when covers all three modes, so every mode maps to one summary string.
            val modeStringRes = when (general.mode) {
                General.Mode.DIRECT -> R.string.direct_mode
                General.Mode.GLOBAL -> R.string.global_mode
                General.Mode.RULE   -> R.string.rule_mode
            }
            // With no active profile, the summary reads not-selected instead of a profile name.
            val profileString = if (profile == null) getText(R.string.not_selected)
            else getString(R.string.format_profile_activated, profile.name)
            findViewById<TextCard>(R.id.proxies).setSummary(getText(modeStringRes))
            findViewById<TextCard>(R.id.profiles).setSummary(profileString)
        }
    }

    fun logoutUser() {
        launch {
            // This uses the same preferences file as updateUsage. Removing TOKEN and deleting
            // profile 0 makes the profile check in onCreate route to login the next time this
            // screen is created.
            val prefs = getSharedPreferences("lorbevio", MODE_PRIVATE)
            prefs.edit {
                remove("TOKEN")
            }
            withProfile {
                delete(0L)
            }
        }
        // Navigation happens at once, without waiting for the cleanup launched above.
        startActivity(getIntent(LoginActivity::class))
        finish()
    }

    private fun showAboutDialog() {
        launch() {
            val view = withContext(Dispatchers.Default) {
                val versionName = packageManager.getPackageInfo(packageName, 0).versionName

                val inflater = LayoutInflater.from(this@MainActivityOld)
                // The view is inflated against rootView without being attached (false), so the
                // AlertDialog can take it through setView.
                inflater.inflate(R.layout.dialog_abort, rootView as ViewGroup, false).apply {
                    findViewById<View>(android.R.id.icon).background = getDrawable(R.drawable.ic_logo)
                    findViewById<TextView>(android.R.id.title).text = getText(R.string.launch_name)
                    findViewById<TextView>(android.R.id.summary).text = versionName
                }
            }
            val builder = AlertDialog.Builder(this@MainActivityOld).apply {
                setView(view)
            }
            builder.show()
        }
    }

    private fun updateUsage(){
        launch {
            val prefs = getSharedPreferences("lorbevio", MODE_PRIVATE)
            val auth_data = prefs.getString("AUTH_DATA", "")
            // When AUTH_DATA is missing or empty, no request is made and the usage card keeps
            // whatever it showed before.
            if(auth_data == null || auth_data.length == 0){
                return@launch
            }
            val url = "https://panel.example/api/v1/user/getSubscribe?access_token=" + auth_data
            // Only the part of the URL before '?' is logged, so the access token in the query
            // string is not written to the log.
            Log.d("ClashForAndroid", "Func updateUsage:\n" + url.substringBefore("?"))
            val jsonRequest = JsonObjectRequest(
                Request.Method.GET, url, null,
                { response ->
                    Log.d("ClashForAndroid", "Func updateUsage response " + response)
                    try {
                        var u: Long = response.getJSONObject("data").getLong("u")
                        u = if ((u).toString() == "null") 0 else u
                        var d: Long = response.getJSONObject("data").getLong("d")
                        d = if ((d).toString() == "null") 0 else d

                        var totalBytes: Long = response.getJSONObject("data").getLong("transfer_enable")
                        totalBytes = if ((totalBytes).toString() == "null") 0 else totalBytes

                        // Bytes to GB
                        var totalUse = ((d + u) / (1024 * 1024 * 1024)).toInt()
                        // Both figures are divided by 1024³ (1073741824) and truncated. For
                        // example, 1610612736 bytes shows as 1 GB, and any total under 1 GiB shows
                        // as 0.
                        val total = (totalBytes / (1024 * 1024 * 1024)).toInt()
                        Log.d("ClashForAndroid", "up: $u down: $d, totalUse: $totalUse, total: $total")

                        // optLong gives 0 when expired_at is absent, and 0 stays the no-limit
                        // marker. Any other value is taken as seconds and multiplied by 1000 so it
                        // can be compared with currentTimeMillis.
                        var expireAt: Long = response.getJSONObject("data").optLong("expired_at")
                        expireAt = if ((expireAt).toString() == "null") 0 else expireAt * 1000

                        var expireAtString = ""
                        val now = System.currentTimeMillis()
                        val compare = if (expireAt < now) -1 else if (expireAt == now) 0 else 1

                        Log.d("ClashForAndroid", "ExpireAt:$expireAt, Current: $now, Compare: $compare")

                        // An expiry in the past, such as 1000 ms before now with compare -1, opens
                        // a dialog. Renew opens SupportActivity, and logout passes 1 and this
                        // activity to UpdateUsageDialogClickListener. The usage card is still
                        // updated after the dialog opens.
                        if(expireAt != 0L && compare == -1){
                            val builder = AlertDialog.Builder(this@MainActivityOld).apply {
                                setTitle(getString(R.string.subscribe_expire_tip))
                                setNegativeButton(getString(R.string.renew)) { _, _ ->
                                    startActivity(getIntent(SupportActivity::class))
                                }
                                setPositiveButton(getString(R.string.logout), UpdateUsageDialogClickListener(1, this@MainActivityOld))
                            }
                            builder.show()
                        }

                        // A zero expiry shows the no-limit text; any other value is shown as a
                        // yyyy/MM/dd date.
                        expireAtString = (if(expireAt == 0L) getString(R.string.no_limited) else {
                            DateFormat.format("yyyy/MM/dd", expireAt)
                        }).toString()

                        val usageStr = getString(R.string.usage_detail, "$totalUse GB", "$total GB", expireAtString)

                        findViewById<TextCard>(R.id.usage).setSummary(usageStr)
                    } catch (e: Exception) {
                        // Any parsing failure, such as a missing data object or field, is only
                        // logged, and the card keeps its previous summary.
                        Log.d("ClashForAndroid", "Get Subscribe Error: $e")
                    }
                },
                { error ->
                    showSnackbarException(getString(R.string.some_error_happen), error.message)
                    // Network and HTTP failures reach this listener, show a snackbar with the
                    // error message and are logged.
                    Log.d("ClashForAndroid", "Get Subscribe Error: $error")
                }
            )

            // The request is queued on the shared Volley queue, so both listeners run later, after
            // this coroutine has finished.
            VolleySingleton.getInstance(this@MainActivityOld).addToRequestQueue(jsonRequest)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 40000 answers the VPN permission request made by the status card; any other code
        // goes to the superclass.
        when(requestCode) {
            40000 -> {
                // Only RESULT_OK starts the service again, so a refused permission leaves it
                // stopped.
                if(resultCode == Activity.RESULT_OK)
                    startClashService(this)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
