/*
 * Runs synchronously on the calling thread. It raises gems by the configured amount, sets
 * lastEarningAt and appends the same timestamp to todayRewards, then saves.
 */
package com.code.app.view.main.reward

/** Credits one watched rewarded ad: adds the gems, stamps the earning time and saves. */
class RewardUpdateTask(private val manager: RewardManager) {
    operator fun invoke() {
        val reward = manager.getReward()
        val now = System.currentTimeMillis()
        reward.gems += manager.config.gemsPerReward
        reward.lastEarningAt = now
        reward.todayRewards.add(now)
        RewardManager.saveReward(manager, reward)
    }
}
