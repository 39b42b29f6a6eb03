// Stand-in for the ad library's ads.InterstitialAd. No fill: show() finds nothing loaded.
package ads

import android.app.Activity
import com.adsource.lib.AdUnit

class InterstitialAd(private val unit: AdUnit) {
    /** Shows the loaded interstitial; returns false when none is loaded. */
    fun show(seed: Any?, activity: Activity): Boolean {
        if (activity.isFinishing || !unit.policy.isEnabled()) return false
        return unit.loader.show()
    }
}
