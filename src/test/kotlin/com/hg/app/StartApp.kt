package com.hg.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (not a test; `mvn -B test` leaves it out): serves the H5 stand-in, opens the app from its
 * manifest in Robolectric through the launcher intent, and prints what it loaded.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchMain(app.packageManager.getLaunchIntentForPackage(app.packageName)).get()
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        println("entry: ${activity.awaitEntry()}")
        println("API base: ${activity.bridge.getApiBase()}")
    }
}
