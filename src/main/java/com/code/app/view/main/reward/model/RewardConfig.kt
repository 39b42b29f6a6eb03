/*
 * Holds mutable defaults: 10 ads per day, 3 per hour, 10 gems per ad, and three buy items.
 * RewardProfileFragment.redeem reads each item's value as a float and truncates it to whole gems.
 */
package com.code.app.view.main.reward.model

/**
 * Limits and prices of the reward program: rewarded ads per day and per hour, gems per watched
 * ad, and the ad-free periods that gems buy.
 */
class RewardConfig {
    var maxPerDay: Int = 10
    var maxPerHour: Int = 3
    var gemsPerReward: Int = 10
    var buyItems: List<BuyItem> = listOf(
        BuyItem("ads_free_1", "1 day", 1, 30f),
        BuyItem("ads_free_3", "3 days", 3, 80f),
        BuyItem("ads_free_7", "7 days", 7, 150f)
    )
}
