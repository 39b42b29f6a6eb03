/*
 * first and second are cast according to kind, so they must be the types kind 14 expects; any
 * other kind only dismisses the dialog.
 */
package actions

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.code.app.view.main.reward.RewardManager

/**
 * A dialog button's action on two values. Kind 14 opens the reward profile ([first] the
 * RewardManager, [second] the activity) from the reward-limit dialog.
 */
class PairAction(private val kind: Int, private val first: Any?, private val second: Any?) : (DialogInterface) -> Any? {
    override fun invoke(dialog: DialogInterface): Any? {
        when (kind) {
            // A mismatched first or second value throws ClassCastException at click time.
            14 -> (first as RewardManager).showRewardProfile(second as FragmentActivity)
            else -> dialog.dismiss()
        }
        return Unit
    }
}
