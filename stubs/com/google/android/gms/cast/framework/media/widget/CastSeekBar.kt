// Stand-in for play-services-cast-framework's CastSeekBar (a plain view here).
package com.google.android.gms.cast.framework.media.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CastSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val progress = 0
}
