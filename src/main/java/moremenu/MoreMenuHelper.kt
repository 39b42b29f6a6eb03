/*
 * Thin delegates to ActivityActions for building rows and opening links.
 */
package moremenu

import android.app.Activity
import app.more.ActivityActions

/** The More tab's row and link helpers, as ActivityActions holds them. */
object MoreMenuHelper {
    fun item(titleRes: Int, iconRes: Int): MoreMenuItem = ActivityActions.createSpec(titleRes, iconRes)

    /**
     * A null url throws NullPointerException here.
     */
    fun openLink(activity: Activity, url: String?) = ActivityActions.openUrl(activity, url!!)
}
