package com.code.app.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import widget.RefreshController

/** Pull-to-refresh layout whose gesture can be turned off (e.g. while items are selected). */
class RefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs), RefreshController {

    override fun setAllowRefresh(allow: Boolean) {
        isEnabled = allow
    }
}
