/*
 * Fills the whole screen with a WebView that shows the panel's root page, signed in with the
 * stored AUTH_DATA.
 */
package com.github.lorbevio.client

import android.os.Bundle
import android.webkit.WebView

/** The panel's web page for the signed-in account. */
class SupportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing AUTH_DATA becomes an empty string, so the page still loads.
        val authData = getSharedPreferences("lorbevio", MODE_PRIVATE).getString("AUTH_DATA", "")!!
        setContentView(WebView(this).apply { loadUrl(pageUri(this@SupportActivity, authData, "/").toString()) })
    }
}
