/*
 * Holds a user's gem balance and ad-free window, which ends at redeemedTime plus redeemedBonusTime
 * in epoch milliseconds; every expiry check, remaining time and extension date compares that sum
 * with the current clock.
 */
package com.code.app.view.main.reward.model

import android.content.Context
import com.code.app.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class Reward {
    var firstUsedAt: Long = 0
    val isValidRedeemed: Boolean
        get() {
            // The comparison is inclusive, so the window still counts as valid at exactly its end
            // millisecond, the same as in getAdsFreeEndTitle.
            return redeemedTime + redeemedBonusTime >= System.currentTimeMillis()
        }
    var lastEarningAt: Long = 0
    var todayRewards: ArrayList<Long>
    var gems: Int = 0
    var redeemedTime: Long = 0
    var redeemedBonusTime: Long = 0

    private fun getAdDisableEndDate(value: Long): String {
        // Style 2 is DateFormat.MEDIUM, in the device's default locale.
        val dateFormat = DateFormat.getDateInstance(2, Locale.getDefault())
        val date = Date(value)
        return dateFormat.format(date) as String
    }

    fun getEndTime(): Long {
        return redeemedTime + redeemedBonusTime
    }

    fun getAdsFreeTo(): String {
        return getAdDisableEndDate(getEndTime())
    }

    fun getAdsFreeEndTitle(context: Context): String {
        return if (getEndTime() < System.currentTimeMillis()) {
            context.getString(R.string.utils_ad_expired)
        } else {
            context.getString(R.string.utils_ad_free_until, getAdsFreeTo())
        }
    }

    fun getRemainTime(): Long {
        val value = redeemedTime + redeemedBonusTime - System.currentTimeMillis()
        // Clamps to 0 once the window has passed, so callers never get a negative duration.
        if (value > 0) {
            return value
        }
        return 0
    }

    fun getTotalGems(context: Context): String {
        return context.getString(R.string.myorder_gems_value, gems)
    }

    fun calculateAdsAdditionalEndDate(days: Int): String{
        val endTime =  getEndTime()
        // The Long literal makes the product Long and avoids Int overflow; 3 days gives
        // 259,200,000 ms.
        val additionalTime = days * 86400000L // one day in milliseconds

        // An expired window is extended from now, and an active one from its current end.
        if (endTime <= System.currentTimeMillis()) {
            return getAdDisableEndDate(System.currentTimeMillis() + additionalTime)
        } else {
            return getAdDisableEndDate(endTime + additionalTime)
        }
    }

    constructor() {
        this.redeemedTime = 0L
        this.redeemedBonusTime = 0L
        this.firstUsedAt = 0L
        this.lastEarningAt = 0L
        // todayRewards has no initializer, so this constructor must create it.
        this.todayRewards = ArrayList<Long>()
        this.gems = 0
    }
}
