/*
 * Writes the manager's current reward through saveReward on the IO dispatcher; the caller stays
 * suspended until the write is done.
 */
package com.code.app.view.main.reward

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the current reward state (e.g. after the first-use stamp) off the main thread. */
class RewardProfileTask(private val manager: RewardManager) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { RewardManager.saveReward(manager, manager.getReward()) }
    }
}
