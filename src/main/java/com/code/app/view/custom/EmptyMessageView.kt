/*
 * Stacks a centred message above a native ad slot. The slot starts marked as not loaded, and
 * setEnabledAds shows it from the enabled switch and that flag.
 */
package com.code.app.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import nativedisplay.NativeAdDisplay

/** Message shown in place of an empty list, with an optional native ad below it. */
class EmptyMessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val messageView = TextView(context)
    val adView = NativeAdDisplay(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // 24dp in pixels, e.g. density 3.0 gives 72px on all four sides.
        val padding = (24 * resources.displayMetrics.density).toInt()
        messageView.gravity = Gravity.CENTER
        messageView.setPadding(padding, padding, padding, padding)
        addView(messageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        adView.setLoaded(false)
    }

    fun setMessage(message: String?) {
        messageView.text = message
    }

    /** With ads off the ad slot stays hidden. */
    fun setEnabledAds(enabled: Boolean) {
        if (!enabled) adView.setLoaded(false)
        // Visible only when ads are enabled and the ad reports loaded; enabled but unloaded stays
        // gone.
        adView.visibility = if (enabled && adView.isLoaded) View.VISIBLE else View.GONE
    }
}
