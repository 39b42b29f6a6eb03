/*
 * A ViewPager whose swipe handling can be turned off at run time through swipeLocked.
 */
package com.code.app.easybanner.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** The pager of a banner carousel; while [swipeLocked] it ignores swipes. */
class BannerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    var swipeLocked = false

    /**
     * When locked, the && short-circuits, so super never sees the event and no drag starts.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !swipeLocked && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = !swipeLocked && super.onTouchEvent(ev)
}
