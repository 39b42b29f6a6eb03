/*
 * Implements ActionCallback with a behaviour fixed by the constructor called: the single-argument
 * form sets kind 1 and the fragment form sets kind 0. invoke casts its argument to a View for kind
 * 0 and to a String for kind 1. Passing the other type throws ClassCastException.
 */
package app.more

import android.view.View
import androidx.fragment.app.FragmentActivity
import callbacks.ActionCallback
import com.code.app.R
import com.code.app.view.more.MoreTabFragment
import state.EmptyState
import ui.ToastUtils

/**
 * Opens the store page (kind 0) or checks that the entered text is not empty (kind 1).
 */
class MoreTabActionHandler : ActionCallback {

    val kind: Int
    val activity: FragmentActivity

    constructor(activity: FragmentActivity) {
        kind = 1
        this.activity = activity
    }

    constructor(fragment: MoreTabFragment, activity: FragmentActivity) {
        kind = 0
        this.activity = activity
    }
    
    override fun invoke(value: Any?): Any {
        if (kind == 0) {
            val view = value as View
            MoreTabFragment.openAppStore(activity, null)
            return EmptyState.instance
        } else {
            val text = value as String
            // Kind 1 returns this Boolean, so the caller can block an empty entry after the toast.
            val isNotEmpty = text.length > 0
            if (!isNotEmpty) {
                ToastUtils.show(activity, R.string.msg_please_enter_referral_code)
            }
            return isNotEmpty
        }
    }
}
