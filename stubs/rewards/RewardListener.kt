// Stand-in for play-services-ads' OnUserEarnedRewardListener (not served).
package rewards

import com.google.android.gms.internal.ads.Lt

interface RewardListener {
    fun onUserEarnedReward(item: Lt)
}
