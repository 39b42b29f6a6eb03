// Stand-in for the ad library's native-ad container view (nativedisplay.NativeAdDisplay) and the
// holder of one inflated native-ad layout.
package nativedisplay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import callbacks.RemoveListener
import com.adsource.lib.AdManager
import com.code.app.R

class NativeAdDisplay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var manager: AdManager? = null
    var removeCallback: RemoveListener? = null
    val isCompact = false
    val holders: MutableMap<Int, NativeAdHolder> = HashMap()
    var currentHolder: NativeAdHolder? = null
    val adContainer: ViewGroup get() = this
    val inflater: LayoutInflater get() = LayoutInflater.from(context)
    var isLoaded = false
        private set

    /** Shows the container only while it holds an ad. */
    fun setLoaded(loaded: Boolean) {
        isLoaded = loaded
        visibility = if (loaded) View.VISIBLE else View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallback?.let { manager?.callbacks?.remove(it) }
    }
}

class NativeAdHolder(val root: View) {
    val adView: View? = root.findViewById(R.id.native_ad_view)
    val mediaView: View? = root.findViewById(R.id.native_ad_media)
    val headlineView: TextView? = root.findViewById(R.id.native_ad_headline)
    val bodyView: TextView? = root.findViewById(R.id.native_ad_body)
    val iconView: View? = root.findViewById(R.id.native_ad_icon)
    val callToActionView: TextView? = root.findViewById(R.id.native_ad_call_to_action)
    val adChoicesView: View? = root.findViewById(R.id.native_ad_choices)
    val starRatingView: TextView? = root.findViewById(R.id.native_ad_rating)
}
