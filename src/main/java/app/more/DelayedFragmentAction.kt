/*
 * A deferred action that launches the more-apps list from the fragment's host activity.
 */
package app.more

import android.content.Intent
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.apps.MoreAppListActivity

/** Runs after the drawer has closed: opens the more-apps list. */
class DelayedFragmentAction(private val fragment: MoreTabFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // A fragment already detached has no activity, and then nothing is opened.
        val activity = fragment.activity ?: return
        activity.startActivity(Intent(activity, MoreAppListActivity::class.java))
    }
}
