package app.premium

import billing.BillingManager
import di.IabManagerHolder
import products.Skus

class AdRemovalChecker(
    val iabManager: IabManagerHolder<BillingManager>,
    val rewardAdManager: IabManagerHolder<*>
) {

    var whenFlipCount: Int = 0
    var interstitialAdLoaded: Boolean = false
    var rewardedAdLoaded: Boolean = false
    var rewardedAdShowing: Boolean = false
    var interstitialAdInterval: Long = 5 * 60 * 1000L
    var maxWhenFlip: Int = 5

    /** True while none of the ad-removal products has been purchased. */
    val isAdFree: Boolean
        get() {
            // The manager is fetched on every read, so the result follows the current purchase
            // state.
            val manager = iabManager.get()
            return !manager.isPurchased("com.videodownloader.twitchvoddownloader.downloadtwitchvideo.remove_ads") && !manager.isPurchased(Skus.premiumSubscription) && !manager.isPurchased(Skus.premiumLifetime)
        }
}
