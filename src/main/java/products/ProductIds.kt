/*
 * Holds the store product ids in one place. AppProductListProvider groups them, and the lower-case
 * names below are aliases for the same ids.
 */
package products

/** The store product ids: two subscriptions and the one-time "remove ads" product. */
object ProductIds {
    const val PREMIUM = "com.videodownloader.twitchvoddownloader.downloadtwitchvideo.premium"
    const val BASIC = "com.videodownloader.twitchvoddownloader.downloadtwitchvideo.basic"
    const val REMOVE_ADS = "com.videodownloader.twitchvoddownloader.downloadtwitchvideo.remove_ads"

    /** AdRemovalChecker's names of the two subscriptions ([PREMIUM] and [BASIC]). */
    const val premiumSubscription = PREMIUM
    const val premiumLifetime = BASIC
}
