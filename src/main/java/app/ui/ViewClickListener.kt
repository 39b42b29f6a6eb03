/*
 * The click handler of the close button on the More tab's toolbar.
 */
package app.ui

import android.view.View
import com.code.app.view.main.MainActivity
import com.code.app.view.more.MoreTabFragment

/** The close button of the More tab's toolbar: closes the drawer, or leaves the screen elsewhere. */
class ViewClickListener(private val fragment: MoreTabFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A detached fragment has no activity, so the click does nothing.
        val activity = fragment.activity ?: return
        // Inside MainActivity the drawer is toggled; in any other host the back press is
        // dispatched.
        if (activity is MainActivity) activity.toggleDrawer() else activity.onBackPressedDispatcher.onBackPressed()
    }
}
