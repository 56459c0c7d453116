/*
 * Holds app-wide values that must be assigned before first use. Reading one of these lateinit
 * properties earlier throws UninitializedPropertyAccessException.
 */
package com.github.lorbevio.client.common

import android.app.Application
import android.content.Intent

object Global {
    lateinit var application: Application
    /** Opens the home screen; the service's notification starts it. */
    lateinit var openMainIntent: () -> Intent
    lateinit var openProfileIntent: () -> Intent
}
