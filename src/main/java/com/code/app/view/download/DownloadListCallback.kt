/*
 * Shows the reward button only when the ad is ready and the fragment still has a context and is
 * attached; kind is not read.
 */
package com.code.app.view.download

/**
 * Result of the rewarded-ad readiness check of the downloads list (kind 2): a ready ad shows the
 * reward button with its animation.
 */
class DownloadListCallback(val fragment: DownloadListFragment, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        if (ready && fragment.context != null && !fragment.isDetached) fragment.showRewardButton()
    }
}
