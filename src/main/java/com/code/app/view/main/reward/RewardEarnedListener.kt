/*
 * Reacts to the earned-reward callback, guarded by a pending flag that it shares with the caller.
 */
package com.code.app.view.main.reward

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import handler.OnUserEarnedRewardListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Gets the "reward earned" of one shown rewarded ad and credits it once through
 * RewardGrantedTask.
 */
class RewardEarnedListener(
    private val pending: AtomicBoolean,
    private val manager: RewardManager,
    private val activity: FragmentActivity,
    private val unitId: String
) : OnUserEarnedRewardListener {
    override fun onUserEarnedReward() {
        // getAndSet(false) lets only the first callback through while the flag is set; any later
        // callback returns without crediting.
        if (!pending.getAndSet(false)) return
        // Gems per reward are read at earning time and passed, with the unit id, to a coroutine on
        // the activity's lifecycle scope.
        val gems = manager.config.gemsPerReward
        activity.lifecycleScope.launch { RewardGrantedTask(activity, manager, unitId, gems)() }
    }
}
