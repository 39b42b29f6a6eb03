// Stand-in for the ad library's ads.AdAdapterHelper: puts native ads into list rows.
package ads

import com.adsource.lib.AdsManager
import nativedisplay.NativeAdDisplay

class AdAdapterHelper(val adsManager: AdsManager) {
    var enabled = true

    fun bind(display: NativeAdDisplay) {
        if (enabled) adsManager.render(display) else display.setLoaded(false)
    }
}
