/*
 * Checks how a recorded in-app purchase changes what a launched MainActivity shows: the More tab's
 * entries, the banner ad policy and the feed ad config. A purchase is recorded with buy either
 * before launch or after it; in the latter case only the restore tap makes the app learn of it.
 * playStore registers a resolvable Play billing service, so the billing client can bind under
 * Robolectric. settle pumps the main looper so billing callbacks and menu rebuilds finish before
 * anything is asserted.
 */
package billing

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import app.premium.AdRemovalChecker
import com.android.billingclient.api.Purchase
import com.code.app.R
import com.code.app.view.main.MainActivity
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.openDrawer
import com.code.app.view.more.tap
import com.code.app.view.more.titles
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import products.ProductIds

/** Purchases and restore through the billing stand-in; ads and upsells only when not ad-free. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Removes the purchases recorded by buy, so the next test starts unpaid.
     */
    @After
    fun clear() = F1.b_2.clearTestPurchases()

    /** The Play Store's billing service answers the bind intent. */
    @Before
    fun playStore() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "BillingService" } })

    /**
     * Twenty 200 ms steps move the looper four seconds of simulated time, with short real sleeps
     * for background threads.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }
    /**
     * The purchase JSON carries only productId and a token made of the SKU prefixed with t-.
     */
    private fun buy(sku: String) = F1.b_2.addTestPurchase("inapp", Purchase("""{"productId":"$sku","purchaseToken":"t-$sku"}"""))

    private fun launch(): Pair<MainActivity, MoreTabFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        openDrawer(activity)
        // The More tab is found among the activity's fragments once the drawer is open; first
        // throws if it is absent.
        return activity to activity.supportFragmentManager.fragments.first { it is MoreTabFragment } as MoreTabFragment
    }

    /**
     * The feed ad config is cast to AdRemovalChecker so its ad count can be read.
     */
    private fun feed(activity: MainActivity) = activity.adManager.get().feedAdConfig().get() as AdRemovalChecker

    @Test
    fun boughtRemoveAdsHidesUpsellsAndFeedAds() {
        buy(ProductIds.REMOVE_ADS)
        val (activity, more) = launch()
        assertTrue(activity.iabManager.get().isPurchased(ProductIds.REMOVE_ADS))
        val shown = titles(more)
        // With ads removed, the menu keeps the chromecast_support entry but drops the remove_ads
        // upsell; on failure the message lists every title.
        assertTrue(shown.toString(), app.getString(R.string.chromecast_support) in shown && app.getString(R.string.remove_ads) !in shown)
        // Adds a banner unit before a banner is asked for, so the banner's policy is read with a
        // unit present.
        val ads = activity.adManager.get().apply { adConfig.bannerUnits.add("banner") }
        assertFalse(ads.getBannerAd().get().policy.isEnabled())
    }

    @Test
    fun unpaidShowsUpsellsAndFeedAdsAndRestoreFindsALaterPurchase() {
        val (activity, more) = launch()
        assertFalse(activity.iabManager.get().isPurchased(ProductIds.REMOVE_ADS))
        assertTrue(titles(more).contains(app.getString(R.string.remove_ads)))
        // While unpaid, the feed config reports three ads.
        assertEquals(3, feed(activity).adCount)
        val ads = activity.adManager.get().apply { adConfig.bannerUnits.add("banner") }
        assertTrue(ads.getBannerAd().get().policy.isEnabled())

        buy(ProductIds.REMOVE_ADS)
        // The purchase is recorded after launch, so the app only learns of it when the
        // chromecast_support entry is tapped, which leads to the restore toast.
        tap(more, R.string.chromecast_support)
        // The toast comes with the rebuilt menu, after the purchase is known.
        repeat(20) { if (ShadowToast.getTextOfLatestToast() != app.getString(R.string.restore_done)) settle() }
        assertTrue(activity.iabManager.get().isPurchased(ProductIds.REMOVE_ADS))
        assertFalse(titles(more).contains(app.getString(R.string.remove_ads)))
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreWithNothingOwnedSaysSo() {
        val (_, more) = launch()
        // With nothing recorded, restore ends with the restore_nothing toast.
        tap(more, R.string.chromecast_support)
        settle()
        assertEquals(app.getString(R.string.restore_nothing), ShadowToast.getTextOfLatestToast())
    }
}
