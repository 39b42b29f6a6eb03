package moremenu

import common.LayoutRegistry

/** View types of the More tab's rows: each MoreMenuItem's type, with the layouts put in for them. */
class MoreLayoutRegistry(private val kind: Int) : LayoutRegistry() {
    /**
     * A null row, or a row that is not a MoreMenuItem, gives type 0.
     */
    override fun getItemType(item: Any?): Int = (item as? MoreMenuItem)?.itemType ?: 0
}
