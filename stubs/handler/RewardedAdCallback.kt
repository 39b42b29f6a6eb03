// Stand-in for the ad library's rewarded-ad callback: passes the earned reward to the app.
package handler

class RewardedAdCallback(val listener: OnUserEarnedRewardListener, val unitId: String)

interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
