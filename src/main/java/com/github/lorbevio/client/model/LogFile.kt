package com.github.lorbevio.client.model

/** A log file of the app's: its name, and when it was last written (milliseconds). */
data class LogFile(val fileName: String, val date: Long)
