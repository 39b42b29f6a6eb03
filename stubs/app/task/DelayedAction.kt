// Stand-in for appcompat's CascadingMenuPopup submenu-hover runnable (package-private there):
// after the hover delay it opens the next item's submenu.
package app.task

import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.g_2

class DelayedAction(
    holder: Any?,
    next: g_2?,
    val item: MenuItem,
    val menu: MenuBuilder,
    val flags: Int,
    closeOthers: Boolean
) : Runnable {
    /**
     * Ignores next: appcompat first closes that open submenu.
     */
    override fun run() {
        if (item.isEnabled && item.hasSubMenu()) menu.performItemAction(item, flags)
    }
}
