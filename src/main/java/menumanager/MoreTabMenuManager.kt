/*
 * Holds the More tab's context, the ad-removal checker and the menu rows that MoreTabFragment
 * rebuilds.
 */
package menumanager

import android.content.Context
import app.more.MoreMenuItem
import app.premium.AdRemovalChecker

/**
 * What the More tab's menu is built from: the app context, the ad-removal checker that decides
 * the upsell rows, and the row list itself (rebuilt by MoreTabFragment.populateMenuItems).
 */
class MoreTabMenuManager(val context: Context, val adRemovalChecker: AdRemovalChecker) {
    val items: MutableList<MoreMenuItem> = ArrayList()
}
