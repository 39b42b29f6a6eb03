/*
 * Builds the confirmation body in code: a vertical LinearLayout with the gem cost text above the
 * new ad-free end text, wrapped in a ButtonBinding.
 */
package app.download.ui2

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.code.app.view.main.reward.model.BuyItem
import com.code.app.view.main.reward.model.Reward

/** The body of the "buy with gems" confirmation: the gems it costs and the new ad-free end. */
class ButtonBinding(val root: LinearLayout) {
    companion object {
        fun inflate(context: Context, item: BuyItem, reward: Reward): ButtonBinding {
            // Converts 24 dp to pixels for the side padding; at density 2.75 that is 66 px.
            val pad = (24 * context.resources.displayMetrics.density).toInt()
            val gems = TextView(context).apply { text = item.getDeductionGems(context) }
            val end = TextView(context).apply { text = item.getAdditionalAdsFreeEnd(context, reward) }
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, 0, pad, 0)
                addView(gems)
                addView(end)
            }
            return ButtonBinding(root)
        }
    }
}
