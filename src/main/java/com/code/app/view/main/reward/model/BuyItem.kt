/*
 * Formats a purchasable reward item for display through Android string resources, delegating the
 * extended ad-free end date to a Reward passed in.
 */
package com.code.app.view.main.reward.model

import android.content.Context
import com.code.app.R

data class BuyItem(
    val id: String,
    val title: String,
    val days: Int,
    val value: Float
){

    fun getTitleText(context: Context): String {
        return context.getString(R.string.reward_title, days)
    }

    fun getGems(context: Context): String{
        // value is truncated rather than rounded, so 9.9 shows as 9.
        return context.getString(R.string.reward_buy_value, value.toInt())
    }

    fun getDeductionGems(context: Context): String{
        return "-${getGems(context)}"
    }

    fun getAdditionalAdsFree(context: Context): String{
        return context.getString(R.string.video_room_watch_ads_reward_count, days)
    }

    fun getAdditionalAdsFreeEnd(context: Context, reward: Reward): String{
        return context.getString(R.string.video_room_watch_ads_reward_end, reward.calculateAdsAdditionalEndDate(days))
    }
}
