// Stand-in for play-services-ads' internal logger (zzm): writes to logcat under "Ads".
package adlogging

import android.util.Log

object AdLog {
    @JvmStatic
    fun warn(message: String, error: Throwable?) { Log.w("Ads", message, error) }
    @JvmStatic
    fun error(message: String, error: Throwable?) { Log.e("Ads", message, error) }
}
