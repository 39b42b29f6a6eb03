/*
 * Fills an AlertBuilder with a reward message chosen by kind and adds a close button that has no
 * listener.
 */
package com.code.app.view.main.reward

import android.content.Context
import androidx.fragment.app.FragmentActivity
import alert.AlertBuilder
import com.code.app.R

class RewardDialogMessage(val kind: Int, val manager: RewardManager, val activity: FragmentActivity) : (AlertBuilder) -> Unit {
    override fun invoke(builder: AlertBuilder) {
        val e = manager; val context: Context = activity
        builder.message = when (kind) {
            // Kind 1 also sets rewardedStatus to true before the limit text is formatted with
            // getAdsFreeTo from the current reward.
            1 -> { e.rewardedStatus.value = true
                context.getString(R.string.reward_limit_reached, e.getReward().getAdsFreeTo()) }
            else -> { context.getString(R.string.reward_rewarded_message, when (kind) {
                3 -> e.context.getString(R.string.reward_max_per_hour)
                2 -> e.context.getString(R.string.reward_max_per_day)
                else -> "" }) } }
        builder.setPositiveButton(R.string.action_close, null)
    }
}
