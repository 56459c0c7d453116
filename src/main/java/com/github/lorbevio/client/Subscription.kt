/*
 * Helpers for an account's expiry and for the panel's web pages. They provide an expiry check, a
 * dialog that offers renewal, and a way to open a panel path in a viewer app with authData
 * attached as a query parameter.
 */
package com.github.lorbevio.client

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

/** True when an expiry (milliseconds) is set and already past; 0 means none. */
fun isExpired(expireAt: Long) = expireAt != 0L && expireAt < System.currentTimeMillis()

/**
 * The renew button opens the /plan page through gotoPage. Cancel only dismisses the dialog.
 */
fun confirmRenewOrNot(context: Context, authData: String) {
    AlertDialog.Builder(context)
        .setMessage(R.string.renew_or_not)
        .setPositiveButton(R.string.renew) { _, _ -> gotoPage(context, authData, "/plan") }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** The panel's web page at path, signed in with authData. */
fun pageUri(context: Context, authData: String, path: String): Uri {
    // WEB_DOMAIN in the lorbevio preferences replaces the default base. path is appended as plain
    // text, so it needs its leading slash, as in "/plan".
    val domain = context.getSharedPreferences("lorbevio", Context.MODE_PRIVATE)
        .getString("WEB_DOMAIN", null) ?: "https://www.panel.example"
    // appendQueryParameter encodes authData. For example, "/plan" ends up as the base, then /plan,
    // then ?auth_data= followed by the escaped value.
    return Uri.parse(domain + path).buildUpon().appendQueryParameter("auth_data", authData).build()
}

fun gotoPage(context: Context, authData: String, path: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, pageUri(context, authData, path)))
}
