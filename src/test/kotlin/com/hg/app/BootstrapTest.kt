/*
 * Checks that launch loads STAND_IN and yields an /api base. Also checks that
 * pickReachableAppEntry skips blank and silent seeds, adds a trailing slash, and throws when no
 * seed answers.
 */
package com.hg.app

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootstrapTest {
    @Test
    fun loadsStandInEntryAndDerivesApiBase() {
        val activity = launchMain().get()
        assertEquals(STAND_IN, activity.awaitEntry())
        assertEquals("http://127.0.0.1:5173/api", activity.bridge.getApiBase())
    }

    @Test
    fun probeSkipsBlankAndClosedSeedsAndThrowsWhenNoneAnswers() {
        StandIn.ensureRunning()
        // The port is bound and then closed, so nothing listens on it.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertEquals(STAND_IN, ConfigBootstrap.pickReachableAppEntry(listOf(" ", closed, "http://127.0.0.1:5173")))
        assertThrows(Exception::class.java) { ConfigBootstrap.pickReachableAppEntry(listOf("", closed)) }
    }
}
