/*
 * Turns the count from a restore-purchases attempt into a toast, and rebuilds the More menu only
 * when something came back.
 */
package handlers

import com.code.app.R
import com.code.app.view.more.MoreTabFragment
import ui.ToastUtils

/**
 * Result of "restore purchases" in the More tab: -1 billing unavailable, 0 nothing to restore,
 * otherwise the number of restored products (the menu is then rebuilt).
 */
class ResultHandler(private val fragment: MoreTabFragment, private val kind: Int) {
    fun onResult(restored: Int) {
        // A detached fragment has no context, so the result is dropped with no toast.
        val context = fragment.context ?: return
        when {
            restored < 0 -> ToastUtils.show(context, R.string.billing_unavailable)
            restored == 0 -> ToastUtils.show(context, R.string.restore_nothing)
            else -> {
                ToastUtils.show(context, R.string.restore_done)
                // The menu is rebuilt only when at least one product was restored, so the rows
                // reflect the new purchase state.
                fragment.populateMenuItems()
            }
        }
    }
}
