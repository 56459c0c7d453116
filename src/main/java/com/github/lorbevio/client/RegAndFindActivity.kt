/*
 * Runs one screen that either registers an account or resets a password, picked by the intent's
 * "type" extra ("REGISTER" or "FIND_PASS"). onCreate loads the allowed email suffixes from the
 * intent into a spinner, and the spinner's listener keeps the current choice in suffix. The
 * send-code button posts the email to the verification endpoint, and on success startCountDown
 * runs a 60-second coroutine that keeps the button disabled. The submit button builds the body
 * through checkForm, posts it to the register or forget endpoint, and on success returns that body
 * to the caller and finishes.
 */
package com.github.lorbevio.client

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.ColorUtils

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.github.lorbevio.client.utils.VolleySingleton

import java.util.ArrayList

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class RegAndFindActivity : BaseActivity() {
    /**
     * Filled once in onCreate from the intent, and the spinner's adapter is backed by this same
     * list, so a spinner position indexes it directly. When it is empty, no suffix is appended and
     * the suffix views stay hidden.
     */
    private val emailWhitelistSuffix = ArrayList<String>(0)
    /**
     * Holds the spinner's current choice, and it is empty until onItemSelected first fires or
     * after onNothingSelected.
     */
    private var suffix = ""
    /**
     * Non-null while a countdown runs, and startCountDown checks it so a second successful send
     * cannot start a parallel loop.
     */
    private var countDownJob: Job? = null
    private val defaultSeconds: Int = 60
    /**
     * Holds the seconds still shown on the button, and the end of the loop resets it to
     * defaultSeconds for the next run.
     */
    private var countDown: Int = defaultSeconds

    // Returns null after showing a toast when a field is invalid.
    private fun checkForm(): JSONObject? {
        val jsonObject = JSONObject()
        // If the type extra is missing or matches neither value, no "email" key is added and
        // validation goes straight on to the password.
        intent.getStringExtra("type")?.let {
            when (it) {
                "REGISTER" -> {
                    if (findViewById<EditText>(R.id.account_input).text.isEmpty()) {
                        Toast.makeText(
                            this,
                            getString(R.string.account_required),
                            Toast.LENGTH_SHORT
                        ).show()
                        return null
                    }
                    // A non-empty whitelist means the account field holds only the part before
                    // "@", so a suffix must be chosen and is joined with "@". Without a whitelist
                    // the field is sent as the whole address.
                    if (emailWhitelistSuffix.isNotEmpty()) {
                        if (suffix.isEmpty()) {
                            Toast.makeText(
                                this,
                                getString(R.string.email_required),
                                Toast.LENGTH_SHORT
                            ).show()
                            return null
                        }
                        jsonObject.put(
                            "email",
                            findViewById<EditText>(R.id.account_input).text.toString() + "@" + suffix
                        )
                    } else {
                        jsonObject.put(
                            "email",
                            findViewById<EditText>(R.id.account_input).text.toString()
                        )
                    }
                }

                "FIND_PASS" -> {
                    if (findViewById<EditText>(R.id.account_input).text.isNullOrEmpty()) {
                        Toast.makeText(
                            this,
                            getString(R.string.account_required),
                            Toast.LENGTH_SHORT
                        ).show()
                        return null
                    }
                    jsonObject.put("email", findViewById<EditText>(R.id.account_input).text)
                }
            }
        }
        // The checks run in order: empty password, fewer than 8 characters, mismatch with the
        // confirmation, then missing check code. The first failure shows its toast and returns
        // null, so each tap shows one message.
        if (findViewById<EditText>(R.id.password_input).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.password_required), Toast.LENGTH_SHORT).show()
            return null
        }
        // For example, a 7-character password is rejected here and an 8-character one passes.
        if (findViewById<EditText>(R.id.password_input).text.length < 8) {
            Toast.makeText(this, getString(R.string.password_too_short), Toast.LENGTH_SHORT).show()
            return null
        }
        if (findViewById<EditText>(R.id.password_input).text.toString() !=
            findViewById<EditText>(R.id.confirm_password_input).text.toString()
        ) {
            Toast.makeText(
                this,
                getString(R.string.confirm_password_not_same),
                Toast.LENGTH_SHORT
            ).show()
            return null
        }
        jsonObject.put(
            "password",
            findViewById<EditText>(R.id.password_input).text
        )
        if (findViewById<EditText>(R.id.check_code).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.check_code_required), Toast.LENGTH_SHORT).show()
            return null
        }
        jsonObject.put(
            "email_code",
            findViewById<EditText>(R.id.check_code).text
        )
        // The invite code is optional, and the key is only added when the field has text.
        if (!findViewById<EditText>(R.id.invite_code).text.isNullOrEmpty()) {
            jsonObject.put(
                "invite_code",
                findViewById<EditText>(R.id.invite_code).text
            )
        }
        return jsonObject
    }

    private fun startCountDown() {
        Log.d("ClashForAndroid", "Func: startCountDown")
        if (countDownJob == null) {
            // The loop runs in the activity's coroutine scope. With defaultSeconds at 60 the
            // button shows 60, 59 … 1, each for about a second, and the loop stops once countDown
            // reaches 0.
            countDownJob = launch {
                findViewById<Button>(R.id.send_code).isEnabled = false
                while (countDown > 0) {
                    findViewById<Button>(R.id.send_code).text =
                        getString(R.string.count_down, countDown.toString())
                    countDown--
                    delay(1000)
                }
                // The job is cleared before the button is re-enabled, so the next successful send
                // can start a fresh countdown.
                countDownJob = null
                countDown = defaultSeconds
                findViewById<Button>(R.id.send_code).isEnabled = true
                findViewById<Button>(R.id.send_code).text = getString(R.string.send_code)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra must be present, because !! throws if the intent lacks it.
        val emailWhitelistSuffixInput =
            intent.getStringArrayListExtra("emailWhitelistSuffix")!!
        // The list is cleared first so it holds exactly the intent's values, even if onCreate runs
        // again on this instance.
        emailWhitelistSuffix.clear()
        emailWhitelistSuffix.addAll(emailWhitelistSuffixInput)

        setContentView(R.layout.activity_reg_find)


        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        // A luminance below 0.5 marks the primary color as dark and keeps light status-bar icons.
        // Otherwise the light-status-bar flag switches the icons to dark so they stay visible.
        if (ColorUtils.calculateLuminance(getColor(R.color.colorPrimary)) < 0.5) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }


        // The description is hidden while its text is set for the type, then shown again with a
        // fade-in.
        findViewById<TextView>(R.id.app_description).visibility = View.GONE
        intent.getStringExtra("type")?.let {
            when (it) {
                "REGISTER" -> {
                    findViewById<TextView>(R.id.app_description).text = getString(R.string.register)
                    findViewById<EditText>(R.id.invite_code).visibility = View.VISIBLE
                }

                "FIND_PASS" -> {
                    findViewById<TextView>(R.id.app_description).text = getString(R.string.forgot)
                    findViewById<EditText>(R.id.invite_code).visibility = View.GONE
                    findViewById<Button>(R.id.submit_button).text =
                        getString(R.string.reset_password)
                }
            }
        }
        findViewById<TextView>(R.id.app_description).visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_description).startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.fade_in
            )
        )


        // The suffix picker appears only for registration with a non-empty whitelist, which
        // matches checkForm, where a reset sends the account as typed.
        if (intent.getStringExtra("type") != "FIND_PASS") {
            if (emailWhitelistSuffix.isNotEmpty()) {
                findViewById<TextView>(R.id.the_at).visibility = View.VISIBLE
                findViewById<Spinner>(R.id.email_suffix).visibility = View.VISIBLE
            }
        }

        // The adapter wraps emailWhitelistSuffix itself, so spinner positions line up with the
        // list that onItemSelected reads.
        val adapter = ArrayAdapter(this, R.layout.spinner_dropdown_item, emailWhitelistSuffix)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        findViewById<Spinner>(R.id.email_suffix).adapter = adapter


        findViewById<Button>(R.id.send_code).setOnClickListener {
            // Sending a code uses the same email rules as checkForm, so with a whitelist a suffix
            // must be chosen first, and a reset sends the account as typed.
            val withSuffix = emailWhitelistSuffix.isNotEmpty() && intent.getStringExtra("type") != "FIND_PASS"
            if (withSuffix && suffix.isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.email_required),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // This runs after the suffix check, so with a whitelist and no suffix chosen, the
            // suffix toast wins over an empty account.
            if (findViewById<EditText>(R.id.account_input).text.isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.account_required),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            val jsonObject = JSONObject()
            if (withSuffix) {
                jsonObject.put(
                    "email",
                    findViewById<EditText>(R.id.account_input).text.toString() + "@" + suffix
                )
            } else {
                jsonObject.put(
                    "email",
                    findViewById<EditText>(R.id.account_input).text.toString()
                )
            }
            // The countdown starts only in the success callback, so a failed send leaves the
            // button enabled for another try.
            val request = JsonObjectRequest(
                Request.Method.POST,
                "https://panel.example/api/v1/passport/comm/sendEmailVerify",
                jsonObject,
                {
                    showSnackbarException(
                        getString(R.string.email_send),
                        getString(R.string.email_send_detail)
                    )
                    startCountDown()
                },
                {
                    // Failures without a response body, such as no connection or a timeout, or
                    // with a body that is not a JSON message, show no toast.
                    if (it.networkResponse != null) {
                        // The error body is decoded as UTF-8 and its "message" field is shown as a
                        // toast.
                        val jsonString = it.networkResponse.data.toString(charset("UTF-8"))
                        try {
                            Toast.makeText(
                                this,
                                JSONObject(jsonString).getString("message"),
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                    }
                }
            )
            VolleySingleton.getInstance(this).addToRequestQueue(request)
        }

        findViewById<Button>(R.id.submit_button).setOnClickListener {
            // A null result means checkForm has already shown a toast, so no request is sent.
            this.checkForm()?.let { jsonObject ->
                val url = when (intent.getStringExtra("type")) {
                    "REGISTER" -> {
                        "https://panel.example/api/v1/passport/auth/register"
                    }

                    "FIND_PASS" -> {
                        "https://panel.example/api/v1/passport/auth/forget"
                    }

                    else -> {
                        ""
                    }
                }
                val request = JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonObject,
                    {
                        // The caller receives RESULT_FIRST_USER and, under "DATA", the JSON body
                        // this screen sent (email, password and codes) as a string, not the
                        // server's reply.
                        setResult(RESULT_FIRST_USER, Intent().apply {
                            putExtra("DATA", jsonObject.toString())
                        })
                        finish()
                    },
                    {
                        // Failures without a response body show nothing. Otherwise the body's
                        // "message" is used as both the title and the detail of the snackbar.
                        if (it.networkResponse != null) {
                            Log.d("ClashForAndroid", "Error Response: ${String(it.networkResponse.data)}")
                            try {
                                val message =
                                    JSONObject(String(it.networkResponse.data)).getString("message")
                                showSnackbarException(message, message)
                            } catch (e: Exception) {
                                // the error body is not a JSON message; ignore it
                            }
                        }
                    }
                )
                VolleySingleton.getInstance(this).addToRequestQueue(request)
            }
        }

        findViewById<Spinner>(R.id.email_suffix).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int, id: Long
            ) {
                // position indexes emailWhitelistSuffix directly because the adapter is built on
                // that list.
                suffix = emailWhitelistSuffix[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                suffix = ""
            }
        }

        // Going back finishes without setting a result, so the caller gets no "DATA" extra.
        findViewById<TextView>(R.id.back).setOnClickListener {
            finish()
        }

    }
}
