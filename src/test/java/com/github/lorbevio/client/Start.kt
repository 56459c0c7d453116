/*
 * Runs the launch as one test, and from the command line through main, which prints each failure's
 * trace and exits with 0 on success and 1 otherwise.
 */
package com.github.lorbevio.client

import org.junit.Test
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/** The start: the app from its launcher under Robolectric, against the panel stand-in; prints the screen it lands on. */
class Start : AppTest() {
    @Test
    fun landing() {
        val screen = startApp()
        idleUntil { describe(screen).contains(panel.appDescription) }
        println(describe(screen))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
