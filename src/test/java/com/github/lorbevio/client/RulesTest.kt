/*
 * Checks ProfileStore's id and activation rules and isExpired, without any screen.
 */
package com.github.lorbevio.client

import com.github.lorbevio.client.service.ProfileStore
import com.github.lorbevio.client.service.model.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    @Test
    fun `profiles take the lowest unused id and one of them is active`() {
        val store = ProfileStore(app)
        // Ids 0, 1 and 2 are handed out; after 1 is deleted, the next call reuses 1 rather than
        // taking 3.
        assertEquals(listOf(0L, 1L, 2L), List(3) { store.acquireUnused(Profile.Type.URL, null) })
        store.delete(1)
        assertEquals(1L, store.acquireUnused(Profile.Type.URL, "https://panel.example/config"))
        assertEquals("https://panel.example/config", store.queryById(1)!!.uri.toString())
        store.setActive(1)
        store.setActive(2)
        assertEquals(2L, store.queryActive()?.id)
        // Committing an id with no profile gives a cancelled future.
        assertTrue(store.commitAsync(7).isCancelled)
    }

    @Test
    fun `an expiry counts only when set and past`() {
        // isExpired takes milliseconds, and 0 means no expiry at all.
        assertFalse(isExpired(0))
        assertFalse(isExpired(System.currentTimeMillis() + 60_000))
        assertTrue(isExpired(System.currentTimeMillis() - 60_000))
    }
}
