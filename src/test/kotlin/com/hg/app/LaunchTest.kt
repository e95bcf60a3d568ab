/*
 * Checks that the manifest's Application class is HgApp. Also checks that the launched
 * MainActivity shows splash_brand in its splash view and colours the status bar with brand_bg.
 */
package com.hg.app

import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun manifestAppStartsMainActivityWithBrandSplash() {
        assertTrue(RuntimeEnvironment.getApplication() is HgApp)
        val activity = launchMain().get()
        val splash: ImageView = activity.field("splash")
        assertEquals(R.drawable.splash_brand, shadowOf(splash.drawable).createdFromResId)
        assertEquals(activity.getColor(R.color.brand_bg), activity.window.statusBarColor)
    }
}
