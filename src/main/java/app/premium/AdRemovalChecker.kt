/*
 * Checks three purchases and a gem redemption to report whether ads remain, and holds mutable ad
 * counters and pacing settings.
 */
package app.premium

import billing.BillingManager
import com.code.app.view.main.reward.RewardManager
import di.IabManagerHolder
import products.Skus

class AdRemovalChecker(
    val iabManager: IabManagerHolder<BillingManager>,
    val rewardAdManager: IabManagerHolder<*>
) {

    var adCount: Int = 0
    var loaded: Boolean = false
    var rewarded: Boolean = false
    var showing: Boolean = false
    /**
     * Five minutes: 5 × 60 × 1000 = 300 000 ms.
     */
    var adIntervalMillis: Long = 5 * 60 * 1000L
    var maxAdsPerSession: Int = 5

    /** True while none of the ad-removal products has been purchased. */
    val isAdFree: Boolean
        get() {
            val manager = iabManager.get()
            // The checks short-circuit, so the reward manager is read only when none of the three
            // products is purchased; the cast throws when rewardAdManager does not hold a
            // RewardManager.
            return !manager.isPurchased("com.videodownloader.twitchvoddownloader.downloadtwitchvideo.remove_ads") && !manager.isPurchased(Skus.premiumSubscription) && !manager.isPurchased(Skus.premiumLifetime) &&
                // nor while ad-free days bought with gems run
                !(rewardAdManager.get() as RewardManager).getReward().isValidRedeemed
        }
}
