/*
 * Defers More tab work until it can run: billing-ready menu fills and the reward flow. As a data
 * class, tasks with the same fragment and kind are equal.
 */
package moremenu

import com.code.app.view.main.MainActivity
import com.code.app.view.more.MoreTabFragment

/**
 * Deferred work of the More tab: 1 starts the reward flow (the intro on first use, else the
 * rewarded ad), 2 fills the menu once billing is connected, 3 opens the reward profile.
 * Equal tasks compare equal, so the billing queue holds each one once.
 */
data class MoreTabTask(val fragment: MoreTabFragment, val kind: Int) : Runnable, () -> Unit {
    override fun run() = invoke()

    override fun invoke() {
        // Kind 2 needs no activity, so it runs even outside MainActivity.
        if (kind == 2) {
            fragment.populateMenuItems()
            return
        }
        // Other kinds need a MainActivity host, or they do nothing.
        val activity = fragment.activity as? MainActivity ?: return
        val manager = activity.rewardAdManager.get()
        when {
            kind == 3 -> manager.showRewardProfile(activity)
            // A firstUsedAt of 0 means the reward was never used, so the intro is shown first and
            // the reward is requested from its callback. Any kind but 2 and 3 takes the reward
            // path.
            manager.getReward().firstUsedAt == 0L ->
                manager.showRewardIntro(activity) { manager.requestReward(activity) {} }
            else -> manager.requestReward(activity) {}
        }
    }
}
