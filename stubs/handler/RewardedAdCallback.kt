// Stand-in for the ad library's rewarded-ad callback: passes the earned reward to the app.
package handler

class RewardedAdCallback(val listener: OnUserEarnedRewardListener, unitId: String)

interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
