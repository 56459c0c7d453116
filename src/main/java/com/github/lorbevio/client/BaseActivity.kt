/*
 * Base for the app's screens. Each screen gets a main-thread coroutine scope that ends with it,
 * and hooks that Broadcasts launches when the proxy service starts, stops or loads a profile.
 */
package com.github.lorbevio.client

import android.app.Activity
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** The app's screens: a coroutine scope for their lifetime, and the proxy service's events. */
abstract class BaseActivity : Activity(), CoroutineScope by MainScope() {
    val rootView: View
        get() = findViewById(android.R.id.content)

    open suspend fun onClashStarted() {}

    open suspend fun onClashStopped(reason: String?) {}

    open suspend fun onClashProfileLoaded() {}

    fun showSnackbarException(title: String, detail: String?) {
        Toast.makeText(this, if (detail == null) title else "$title\n$detail", Toast.LENGTH_LONG).show()
    }

    /**
     * Cancelling the scope first stops the screen's coroutines, so none of them resumes into a
     * destroyed activity.
     */
    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
