/*
 * Each d call writes the message to logcat. It also appends a line made of the HH:mm:ss time and
 * the message to a file named by the day's date (yyyy-MM-dd.log) in the logs directory.
 */
package com.github.lorbevio.client.common.utils

import com.github.lorbevio.client.common.Global
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to logcat and to the app's log file of the day, which the logs screen lists. */
object Log {
    private const val TAG = "ClashForAndroid"

    val directory: File
        get() = File(Global.application.filesDir, "logs")

    fun d(message: String) {
        android.util.Log.d(TAG, message)
        val now = Date()
        // The directory must exist before appendText can create the file in it.
        directory.mkdirs()
        File(directory, SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now) + ".log")
            .appendText(SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(now) + " " + message + "\n")
    }
}
