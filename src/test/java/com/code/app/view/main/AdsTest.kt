/*
 * Adds one unit to each ad format's list, then drives MainActivity through setup, pause, resume
 * and destroy while checking the ad manager at each step. No ad is loaded in the test, so the
 * loaders stay unloaded. What the test proves is that the ad code runs and that the manager's
 * active and initialized flags follow the activity's life.
 */
package com.code.app.view.main

import android.os.Looper
import app.logging.CrashReporter
import com.code.app.MainApplication
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * With every ad format configured, the app's ad code (app-open on resume, banner, feed
 * natives after billing, release on destroy), push start-up and crash reporting run without fill.
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun adCodeRunsThroughTheActivityLifeWithoutFill() {
        val ads = (RuntimeEnvironment.getApplication() as MainApplication).adManager
        // The lists are filled before the activity is built, so its setup sees every format
        // configured.
        for (units in listOf(ads.adConfig.appOpenUnits, ads.adConfig.bannerUnits, ads.adConfig.interstitialUnits, ads.adConfig.nativeUnits, ads.adConfig.rewardedUnits)) units.add("unit")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fifteen rounds of 200 ms fake time with 10 ms real sleeps give start-up work on other
        // threads time to post back.
        repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }
        assertTrue(ads.isAdsActive)
        assertTrue(ads.isAdFree(false))
        // The loaders were created but hold no ad.
        assertFalse(ads.getAppOpenAd().get().loader.isLoaded())
        assertFalse(ads.getNativeAd().get().loader.isLoaded())
        CrashReporter.logError()
        // Ads rest while the screen is paused, and run again when it resumes.
        controller.pause()
        assertFalse(ads.isAdsActive)
        controller.resume()
        assertTrue(ads.isAdsActive)
        controller.pause().stop().destroy()
        assertFalse(ads.isInitialized)
        // Destroy must leave the manager uninitialized and holding no controllers.
        assertTrue(ads.getAdControllers().isEmpty())
    }
}
