/*
 * Scales the view up by 15% and back again, each step taking PULSE_MS. Cancelling first lets a new
 * pulse take over from one still running.
 */
package actions

import android.view.View

/** Draws the eye to a view of the guide's current step with a short pulse. */
class ViewHighlighter {
    fun highlight(view: View) {
        view.animate().cancel()
        view.animate().scaleX(1.15f).scaleY(1.15f).setDuration(PULSE_MS).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(PULSE_MS).start()
        }.start()
    }

    companion object {
        const val PULSE_MS = 250L
    }
}
