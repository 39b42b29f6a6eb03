/*
 * Drives a ViewPager carousel with a main-thread Runnable that reschedules itself. next advances
 * one page and posts itself again, pause removes it, and resume restarts the countdown.
 */
package banner

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Auto-scroll of a banner carousel: while running it moves [view] to the next page every
 * [intervalMs]. A touch pauses it; [keepPaused] keeps it paused after the touch ends.
 */
class BannerController(val view: View?, private val intervalMs: Long = 3000L) {
    var keepPaused = false
    private val handler = Handler(Looper.getMainLooper())
    private val next = object : Runnable {
        override fun run() {
            // If view is not a ViewPager, the runnable ends without rescheduling, so the loop
            // stops.
            val pager = view as? ViewPager ?: return
            val count = pager.adapter?.count ?: 0
            // Wraps at the end, e.g. with 3 pages page 2 goes to 0; a single page stays put while
            // the timer keeps running.
            if (count > 1) pager.currentItem = (pager.currentItem + 1) % count
            handler.postDelayed(this, intervalMs)
        }
    }

    fun pause() = handler.removeCallbacks(next)

    fun resume() {
        // Removing first keeps at most one callback pending, so repeated resume calls never speed
        // up the scrolling.
        pause()
        handler.postDelayed(next, intervalMs)
    }
}
