// Stand-in for appcompat's AppCompatDelegateImpl parts (package-private there) that its action-menu
// presenter callback uses: the window and closing the action menu.
package delegate

import android.view.Window
import androidx.appcompat.view.menu.MenuBuilder

interface WindowDelegate {
    val window: Window
    fun closeMenu(menu: MenuBuilder)
}
