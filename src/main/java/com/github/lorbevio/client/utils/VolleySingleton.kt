/*
 * Provides one Volley request queue per process, built on HurlStack. A URL rewriter can send every
 * request to another base address.
 */
package com.github.lorbevio.client.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

class VolleySingleton private constructor(context: Context) {
    /**
     * Uses the application context, so holding the queue never holds an activity.
     */
    private val requestQueue: RequestQueue =
        Volley.newRequestQueue(context.applicationContext, HurlStack(HurlStack.UrlRewriter { rewrite(it) }))

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        /**
         * A system property: set to a base address such as http://127.0.0.1:8080, it sends every
         * request there in place of the scheme and host the code names. Unset, nothing changes.
         */
        const val PANEL_PROPERTY = "lorbevio.panel"

        @Volatile
        private var instance: VolleySingleton? = null

        fun getInstance(context: Context): VolleySingleton =
            instance ?: synchronized(this) { instance ?: VolleySingleton(context).also { instance = it } }

        /**
         * The property is read on every request, so setting it later takes effect at once. Only
         * the scheme and host are replaced; the path and query stay.
         */
        private fun rewrite(url: String): String =
            System.getProperty(PANEL_PROPERTY)?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
    }
}
