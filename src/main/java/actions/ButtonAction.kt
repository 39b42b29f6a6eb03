/*
 * Redeems the item only while the fragment is still added, so a click arriving after the fragment
 * has gone does nothing.
 */
package actions

import android.content.DialogInterface
import com.code.app.view.main.reward.RewardProfileFragment
import com.code.app.view.main.reward.model.BuyItem

/** "Buy" of the gem confirmation dialog: the profile redeems [item]. */
class ButtonAction(
    private val kind: Int,
    private val fragment: RewardProfileFragment,
    private val item: BuyItem
) : (DialogInterface) -> Any? {
    override fun invoke(dialog: DialogInterface): Any? {
        if (fragment.isAdded) fragment.redeem(item)
        return Unit
    }
}
