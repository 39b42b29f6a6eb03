package moremenu

import app.more.MoreMenuItem
import recycler.MultiTypeDelegate

/** View types of the More tab's rows: each MoreMenuItem's type, with the layouts put in for them. */
class MoreLayoutRegistry : MultiTypeDelegate() {
    override fun getItemType(item: Any?): Int = (item as? MoreMenuItem)?.itemType ?: 0
}
