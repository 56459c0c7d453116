/*
 * Runs the login screen against a web panel's HTTP API using Volley JSON requests. A login POST
 * returns a token and auth_data. A subscription GET then leads to one of three outcomes: a renew
 * prompt, a buy prompt, or replacing every stored profile with one auto-updating URL profile,
 * after which the app moves to MainActivityOld. onResume fetches the panel's public config, stores
 * the web domain, fills the email suffix list, and reveals the register and find-password links.
 * The single ProgressDialog and the "lorbevio" shared preferences are shared by these callbacks,
 * and both RegAndFindActivity launches return through onActivityResult with request code 1024.
 */
package com.github.lorbevio.client

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.edit
import androidx.core.graphics.ColorUtils

import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.github.lorbevio.client.common.utils.Helpers.getIntent
import com.github.lorbevio.client.common.utils.Helpers.withProfile
import com.github.lorbevio.client.service.model.Profile
import com.github.lorbevio.client.utils.VolleySingleton

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The unqualified and this@LoginActivity-qualified launch calls show that BaseActivity makes this
 * activity a CoroutineScope. The Volley listeners below run on the main thread, which is Volley's
 * default delivery, so they touch views directly.
 */
class LoginActivity : BaseActivity() {

    /**
     * One dialog serves the whole login flow: the login wait, the subscription wait and profile
     * loading. It is created in onCreate before super.onCreate, so it already exists when any
     * listener runs. hide() keeps it reusable for a later show(), while dismiss() ends the current
     * showing.
     */
    var dialog: ProgressDialog? = null
    /**
     * Starts empty and is filled only by a successful onResume config reply. It is passed as a
     * Serializable extra to RegAndFindActivity, so a link tapped before that reply sends an empty
     * list.
     */
    var emailWhitelistSuffix = ArrayList<String>(0)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            "ClashForAndroid",
            "onActivityResult, $requestCode, $resultCode"
        )
        // 1024 is the request code used by both RegAndFindActivity launches below, which answer
        // RESULT_FIRST_USER, not RESULT_OK. DATA is read as a JSON string holding email and
        // password.
        if (requestCode == 1024 && resultCode == RESULT_FIRST_USER) {
            val result=data?.getStringExtra("DATA").toString()
            val mJObj = JSONObject(result)
            val email = mJObj.getString("email")
            Log.d("ClashForAndroid", email)
            // Fills both inputs from the returned JSON so the user can log in straight away with
            // the account just registered or reset.
            findViewById<EditText>(R.id.account_input).setText(mJObj.getString("email"))
            findViewById<EditText>(R.id.password_input).setText(mJObj.getString("password"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        dialog = ProgressDialog(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Translucent status lets the layout draw under the status bar. The branch below then
        // picks icon contrast for the primary colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView

        // Luminance runs from 0 for black to 1 for white. For example, a primary of pure black
        // gives 0 < 0.5, which takes the fullscreen-layout flag and keeps the default light icons.
        // Pure white gives 1.0, which takes LIGHT_STATUS_BAR for dark icons. Each branch assigns
        // the flags outright instead of OR-ing them.
        if (ColorUtils.calculateLuminance(getColor(R.color.colorPrimary)) < 0.5)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        else
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Both links start hidden, and onResume's config reply fades them in. They stay hidden if
        // that request never succeeds.
        findViewById<TextView>(R.id.no_account_text).visibility = View.GONE
        findViewById<TextView>(R.id.find_password).visibility = View.GONE

        // The login chain runs login POST, then subscription GET, then a profile rewrite. Each
        // step starts from inside the previous step's success listener.
        findViewById<Button>(R.id.login_btn).setOnClickListener {
            launch {
                val account = findViewById<EditText>(R.id.account_input).text.toString()
                val password = findViewById<EditText>(R.id.password_input).text.toString()
                // Both fields must be non-empty before any request is sent; otherwise only the
                // toast at the end of this block is shown.
                if (account.isNotEmpty() && password.isNotEmpty()) {
                    dialog?.setTitle(getString(R.string.login_ing))
                    dialog?.setMessage(getString(R.string.login_ing) + "...")
                    // Not cancelable, so the user cannot back out while requests are in flight;
                    // every path below hides or dismisses it.
                    dialog?.setCancelable(false)
                    dialog?.show()
                    this@LoginActivity.launch {
                        // The request body is {"email": ..., "password": ...}. Only the email is
                        // logged.
                        val jsonObject = JSONObject()
                        jsonObject.put("email", account)
                        jsonObject.put("password", password)
                        Log.d("ClashForAndroid", "Volley Data: email=$account")
                        val mJsonObjRequest = JsonObjectRequest(
                            Request.Method.POST,
                            "https://www.panel.example/api/v1/passport/auth/login",
                            jsonObject,
                            { response ->
                                Log.d("ClashForAndroid", "Volley Response")
                                // Hidden before the response is parsed, so both the success and
                                // the failure branch start without the dialog.
                                dialog?.hide()
                                try {
                                    // A reply without a data object or token makes these reads
                                    // throw. The catch below then shows the server's message
                                    // field, or an empty text when there is none.
                                    val authToken = response.getJSONObject("data").getString("token")
                                    val authData = response.getJSONObject("data").getString("auth_data")
                                    // Shown again to cover the subscription request that follows.
                                    dialog?.show()
                                    // Kotlin's `or` evaluates both sides. Either value being empty
                                    // restarts a fresh LoginActivity and closes this one, with no
                                    // message to the user.
                                    if (authData.isEmpty() or authToken.isEmpty()) {
                                        dialog?.hide()
                                        dialog?.dismiss()
                                        startActivity(getIntent<LoginActivity>())
                                        finish()
                                    } else {
                                        // auth_data from the login reply goes in the query string.
                                        // Its success and error listeners both end with the dialog
                                        // hidden, except when the profile-loading path continues.
                                        val mJsonObjRequest = JsonObjectRequest(
                                            Request.Method.GET,
                                            "https://www.panel.example/api/v1/user/getSubscribe?auth_data=$authData",
                                            null,
                                            { subscribeResponse ->
                                                Log.d("ClashForAndroid", "Subscribe $subscribeResponse")
                                                // expired_at arrives in seconds and is multiplied by
                                                // 1000 into milliseconds; for example, 1700000000
                                                // becomes 1700000000000. A null expired_at passes 0L
                                                // instead.
                                                if (isExpired(
                                                        if (subscribeResponse.getJSONObject("data")
                                                                .isNull("expired_at")
                                                        )
                                                            0L
                                                        else
                                                            subscribeResponse.getJSONObject("data")
                                                                .getLong(
                                                                    "expired_at"
                                                                ) * 1000
                                                    )
                                                ) {
                                                    // Dismissed before confirmRenewOrNot, which receives
                                                    // auth_data and this activity.
                                                    dialog?.hide()
                                                    dialog?.dismiss()
                                                    confirmRenewOrNot(
                                                        this@LoginActivity,
                                                        authData
                                                    )
                                                } else {
                                                    // A null plan means the account has no subscription.
                                                    // The dialog offers a single button that calls
                                                    // gotoPage with auth_data and "/plan".
                                                    if (subscribeResponse.getJSONObject("data")
                                                            .isNull("plan")
                                                    ) {
                                                        dialog?.hide()
                                                        dialog?.dismiss()
                                                        AlertDialog.Builder(this@LoginActivity)
                                                            .setMessage(
                                                                getString(
                                                                    R.string.tip_no_subscribe
                                                                )
                                                            )
                                                            .setNegativeButton(getString(R.string.to_buy)) { dialog: DialogInterface, _ ->
                                                                gotoPage(
                                                                    this@LoginActivity,
                                                                    authData,
                                                                    "/plan"
                                                                )
                                                                // This `dialog` is the lambda's DialogInterface,
                                                                // which shadows the ProgressDialog field.
                                                                dialog.dismiss()
                                                            }
                                                            .show()
                                                    } else {
                                                        // The dialog shown at the subscription step is still
                                                        // up, and only its message changes for profile
                                                        // loading.
                                                        dialog?.setMessage(getString(R.string.profile_loading))
                                                        dialog?.setCancelable(false)
                                                        this@LoginActivity.launch {
                                                            val sp =
                                                                this@LoginActivity.getSharedPreferences(
                                                                    "lorbevio",
                                                                    Context.MODE_PRIVATE
                                                                )
                                                            // SharedPreferences.Editor applies clear() before
                                                            // the puts on commit, whatever their order in the
                                                            // block. Every key in "lorbevio" is wiped, including
                                                            // WEB_DOMAIN written by onResume, and only AUTH_DATA
                                                            // and TOKEN remain.
                                                            sp.edit {
                                                                clear()
                                                                putString("AUTH_DATA", authData)
                                                                putString("TOKEN", authToken)
                                                            }
                                                            // Replace every existing profile with the subscription profile
                                                            withProfile {
                                                                // The list is read once, and each entry is deleted
                                                                // by id. The second queryAll below only logs the
                                                                // resulting count.
                                                                val oldItems = queryAll()
                                                                Log.d(
                                                                    "ClashForAndroid",
                                                                    "onLogin remove all profile first $oldItems"
                                                                )
                                                                oldItems.forEach {
                                                                    delete(it.id)
                                                                }
                                                                com.github.lorbevio.client.common.utils.Log.d(
                                                                    "onLogin now length ${queryAll().size}"
                                                                )
                                                                // A new URL-type profile id is reserved and then
                                                                // read back with queryById.
                                                                val profileId = acquireUnused(Profile.Type.URL, null)
                                                                // "plan" is known to be non-null here because the
                                                                // branch above checked it. Its name becomes the
                                                                // profile's name.
                                                                val profileName = subscribeResponse.getJSONObject("data").getJSONObject("plan").getString("name")
                                                                val subConfig = queryById(profileId)
                                                                // If the reserved profile cannot be read back, the
                                                                // flow stops with the dialog closed and the user
                                                                // stays on this screen.
                                                                if (subConfig == null) {
                                                                    Log.d(
                                                                        "ClashForAndroid",
                                                                        "加载配置文件异常"
                                                                    )
                                                                    dialog?.hide()
                                                                    dialog?.dismiss()
                                                                    return@withProfile
                                                                }
                                                                // copy keeps the reserved id, so update below writes
                                                                // to the same entry. The token is placed in the
                                                                // config URL. TimeUnit.MINUTES.toMillis(20) gives an
                                                                // update interval of 1,200,000 ms.
                                                                val new = subConfig.copy(
                                                                    name = profileName,
                                                                    uri =Uri.parse("https://www.panel.example/api/v1/client/app/getConfig?token=$authToken"),
                                                                    autoUpdate = true,
                                                                    updateInterval = TimeUnit.MINUTES.toMillis(20)
                                                                )

                                                                Log.d(
                                                                    "ClashForAndroid",
                                                                    "onLogin: Metadata: $new"
                                                                )
                                                                // The order is update, then a commit that is
                                                                // awaited, then activation. If any step throws,
                                                                // including the commit, activation and the move to
                                                                // MainActivityOld are skipped and the download failure
                                                                // is shown.
                                                                try {
                                                                    update(new.id, new)
                                                                    commitAsync(new.id).await()
                                                                    setActive(new.id)
                                                                    dialog?.hide()
                                                                    dialog?.dismiss()
                                                                    startActivity(getIntent<MainActivityOld>())
                                                                    finish()

                                                                } catch (e: Exception) {
                                                                    // Any exception from update, commit or setActive
                                                                    // lands here, including a failed config download
                                                                    // during the commit.
                                                                    showSnackbarException(
                                                                        getString(R.string.download_failure),
                                                                        e.message
                                                                    )
                                                                    dialog?.hide()
                                                                    dialog?.dismiss()
                                                                }

                                                            }
                                                        }

                                                    }
                                                }

                                            },
                                            { error: VolleyError ->
                                                dialog?.hide()
                                                // Failure of the subscription request shows the
                                                // error text and leaves the user on this screen.
                                                dialog?.dismiss()
                                                showSnackbarException(
                                                    getString(R.string.some_error_happen),
                                                    error.message
                                                )
                                            })

                                        // The subscription request is queued only from inside the
                                        // login success listener, so it can never run before a
                                        // token exists.
                                        VolleySingleton.getInstance(this@LoginActivity)
                                            .addToRequestQueue(mJsonObjRequest)
                                    }

                                } catch (e: Exception) {
                                    // Reached when the login reply lacks data, token or auth_data.
                                    // optString returns an empty text when the reply has no
                                    // message.
                                    Log.d("ClashForAndroid", "Volley Exception: $e")
                                    Toast.makeText(
                                        this@LoginActivity,
                                        response.optString("message"),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            },
                            { error: VolleyError ->
                                dialog?.hide()
                                // With a network response, the body is parsed as JSON and its
                                // message is toasted. A body that does not parse, or has no
                                // message, is skipped without a toast.
                                if (error.networkResponse != null) {
                                    // String(bytes) uses the platform default charset, which is
                                    // UTF-8 on Android.
                                    Log.d("ClashForAndroid", "Error Response: ${String(error.networkResponse.data)}")
                                    try {
                                        Toast.makeText(
                                            this@LoginActivity,
                                            JSONObject(String(error.networkResponse.data)).getString("message"),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } catch (e: Exception) {
                                    }
                                } else {
                                    // Volley gives no networkResponse for any failure that got no
                                    // HTTP reply, not only for timeouts, yet all of them show the
                                    // timeout text.
                                    Log.d("ClashForAndroid", "Volley Error: ${error.networkResponse}")
                                    Toast.makeText(
                                        this@LoginActivity,
                                        getString(R.string.timeout),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })
                        // Queued on the shared Volley queue. The listeners above fire later, after
                        // this coroutine has already finished.
                        VolleySingleton.getInstance(this@LoginActivity).addToRequestQueue(
                            mJsonObjRequest
                        )
                    }

                } else {
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.account_or_password_is_required),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Register and find-password differ only in the "type" extra. Both use request code 1024,
        // so onActivityResult treats their results alike.
        findViewById<TextView>(R.id.no_account_text).setOnClickListener {
            val intent = getIntent<RegAndFindActivity>()
            intent.putExtra("emailWhitelistSuffix", emailWhitelistSuffix)
            intent.putExtra("type", "REGISTER")
            startActivityForResult(intent, 1024)
        }

        findViewById<TextView>(R.id.find_password).setOnClickListener {
            val intent = getIntent<RegAndFindActivity>()
            intent.putExtra("emailWhitelistSuffix", emailWhitelistSuffix)
            intent.putExtra("type", "FIND_PASS")
            startActivityForResult(intent, 1024)
        }
    }

    /**
     * The config is fetched on every resume, including the return from RegAndFindActivity, so the
     * suffix list and description refresh each time.
     */
    override fun onResume() {
        super.onResume()

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET,
            "https://www.panel.example/api/v1/passport/comm/config",
            null, { response ->
                val data = response.getJSONObject("data")
                Log.d("ClashForAndroid", "Data: $data")
                // appDescription is required. If it is missing, getString throws inside the
                // listener and the rest of this block does not run.
                val appDescription: String = data.getString("appDescription")
                // When appUrl is null, the panel's base address is used instead.
                val appUrl: String =
                    if (data.isNull("appUrl")) {
                        "https://www.panel.example"
                    } else {
                        data.getString("appUrl")
                    }
                // WEB_DOMAIN is written here, but a later successful login clears it along with
                // every other key.
                val sp = this@LoginActivity.getSharedPreferences("lorbevio", Context.MODE_PRIVATE)
                sp.edit {
                    putString("WEB_DOMAIN", appUrl)
                }
                // The suffix list is read only when the value is neither JSON null nor the number
                // 0. Any other value is read as a JSON array of strings.
                if (!data.isNull("emailWhitelistSuffix") && data.get("emailWhitelistSuffix") != 0) {
                    val jsonArray = data.getJSONArray("emailWhitelistSuffix")
                    val arrayList: Array<String> = Array(jsonArray.length()) { index ->
                        jsonArray.getString(index)
                    }
                    // clear before addAll replaces the contents rather than appending, so repeated
                    // resumes do not duplicate suffixes.
                    emailWhitelistSuffix.clear()
                    emailWhitelistSuffix.addAll(arrayList.toList())
                }

                findViewById<TextView>(R.id.no_account_text).let {
                    // The GONE check makes the fade run once, on the first successful reply; later
                    // resumes find the link VISIBLE and skip it.
                    if (it.visibility == GONE) {
                        it.visibility = VISIBLE
                        it.startAnimation(
                            AnimationUtils.loadAnimation(
                                this@LoginActivity,
                                R.anim.fade_in
                            )
                        )
                    }
                }

                findViewById<TextView>(R.id.find_password).let {
                    if (it.visibility == GONE) {
                        it.visibility = VISIBLE
                        it.startAnimation(
                            AnimationUtils.loadAnimation(
                                this@LoginActivity,
                                R.anim.fade_in
                            )
                        )
                    }
                }

                findViewById<TextView>(R.id.app_description).let {
                    // The text is replaced and faded in only when it differs, so an unchanged
                    // description does not re-animate on every resume.
                    if (it.text.toString() != appDescription) {
                        it.text = appDescription
                        it.startAnimation(
                            AnimationUtils.loadAnimation(
                                this@LoginActivity,
                                R.anim.fade_in
                            )
                        )
                    }
                }

            }, { })
        // The error listener is empty. A failed config request leaves the links hidden, the
        // description unchanged and the suffix list as it was.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
        Log.d("ClashForAndroid", "onResume")
    }

}
