/*
 * A callback for when the rewarded ad loads. It always closes the loading dialog, and shows the ad
 * only if the wait is still wanted.
 */
package items

import androidx.fragment.app.FragmentActivity
import com.code.app.view.main.reward.RewardManager
import java.util.concurrent.atomic.AtomicBoolean
import dialog.DialogUtils
import state.ViewState

/**
 * Load callback of the rewarded ad that RewardManager.requestReward waits for behind its loading
 * dialog (DialogUtils' message dialog): closes the dialog and, unless the user cancelled it, shows the ad and runs [onShow].
 */
class DownloadItem(
    private val pending: AtomicBoolean,
    private val adUnit: ViewState,
    private val manager: RewardManager,
    private val activity: FragmentActivity,
    private val onShow: () -> Any?,
    private val kind: Int
) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        // The dialog is dismissed on every outcome, so it never stays up after loading ends.
        DialogUtils.dialog?.dismiss()
        // A false pending means the user cancelled the wait. A false loaded means there is no ad.
        // In either case nothing is shown and onShow does not run.
        if (!pending.get() || !loaded) return
        manager.showRewardedAd(activity, adUnit)
        onShow()
    }
}
