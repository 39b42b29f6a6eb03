/*
 * Runs as a suspend call. It skips a finishing or destroyed activity, then fetches the native ad
 * from the ad manager. It starts a load only when the ad's policy is enabled and its loader holds
 * no loaded ad.
 */
package com.code.app.view.main

/**
 * Preloads the native ads shown in the downloads feed once billing has said the user is not
 * ad-free (MainStartupAction kind 1). Nothing loads when native units are off or an ad is ready.
 */
class AdFeedLoadTask(val activity: MainActivity) {
    suspend operator fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        val nativeAd = activity.adManager.get().getNativeAd().get()
        if (nativeAd.policy.isEnabled() && !nativeAd.loader.isLoaded()) {
            nativeAd.loader.load(nativeAd.policy)
        }
    }
}
