/*
 * Checks that a start with nobody logged in shows LoginActivity, then waits for the panel's
 * description.
 */
package com.github.lorbevio.client

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun `nobody logged in lands on the login screen with the panel's description`() {
        val screen = startApp()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        idleUntil { screen.text(R.id.app_description) == panel.appDescription }
    }
}
