/*
 * A plain mutable row model for the More tab, with the row type taken from an enum.
 */
package app.more

import moremenu.MoreMenuItemType

/**
 * One row of the More tab. [title] overrides the text of [titleRes]; clicks are told apart by
 * [titleRes]. [type] picks the row layout.
 */
class MoreMenuItem(
    var title: String?,
    var description: String?,
    val titleRes: Int,
    val iconRes: Int
) {
    /**
     * Every row is a menu row unless type is changed; reordering the enum entries changes the view
     * types.
     */
    var type: MoreMenuItemType = MoreMenuItemType.MENU

    /** The adapter's view type: the layout registered for it in MoreTabFragment.setupViews. */
    val itemType: Int get() = type.ordinal
}
