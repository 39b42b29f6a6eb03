/*
 * Dispatches on kind inside invoke and always returns EmptyState.instance. Kind 0 shows a titled
 * sheet with two items. Kinds 1 and 2 open the store at config.appStoreUrl. Every other kind asks
 * for storage write permission and, once it is granted, hands the activity and config to a
 * PermissionCallback.
 */
package app.more

import actions.PermissionCallback
import android.view.View
import androidx.fragment.app.FragmentActivity
import callbacks.ActionCallback
import com.bumptech.glide.e_2
import com.code.app.R
import com.code.app.sheetview.SheetView
import com.code.app.view.more.MoreTabFragment
import com.code.domain.app.model.AppConfig
import logging.Logger
import permissions.ViewerBinding
import state.EmptyState

/**
 * Click actions of the more tab; [kind] selects which action runs.
 */
class MoreTabClickHandler(val activity: FragmentActivity, val config: AppConfig, val kind: Int) : ActionCallback {

    constructor(fragment: MoreTabFragment, activity: FragmentActivity, config: AppConfig, kind: Int) : this(activity, config, kind)
    
    override fun invoke(view: Any?): Any {
        when (kind) {
            0 -> {
                val v = view as View
                val b = e_2.g(activity)
                b.setTitle(R.string.txt_share_content)
                // The item's handler is built with kind 3, which falls to the else branch, so
                // choosing it runs the permission request below.
                b.addItem(R.string.download_update, R.drawable.ic_about, MoreTabClickHandler(activity, config, 3))
                b.addItem(R.string.buy_credit, R.drawable.ic_more_tab, null)
                b.show(null)
            }
            1 -> {
                val v = view as View
                // appStoreUrl must be non-null here, because the !! throws NullPointerException
                // otherwise.
                MoreTabFragment.openAppStore(activity, config.appStoreUrl!!)
            }
            2 -> {
                val v = view as View
                MoreTabFragment.openAppStore(activity, config.appStoreUrl!!)
            }
            else -> {
                val v = view as View
                // Any Throwable from building or sending the permission request is logged and
                // swallowed, so this click does not propagate an exception to the host.
                try {
                    val handler = ViewerBinding()
                    handler.host = activity
                    
                    val bridge = PermissionCallback(8, activity, config)
                    handler.request("android.permission.WRITE_EXTERNAL_STORAGE").onGranted(bridge)
                } catch (e: Throwable) {
                    Logger.logError()
                }
            }
        }
        return EmptyState.instance
    }
}
