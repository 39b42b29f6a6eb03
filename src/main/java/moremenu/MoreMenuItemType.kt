package moremenu

/** Row kinds of the More tab: plain menu rows (layout type 0) and the more-apps row (type 1). */
enum class MoreMenuItemType { MENU, APPS }
