// Stand-in for appcompat's CascadingMenuPopup (h) and CascadingMenuInfo (g), package-private in
// appcompat: I = the submenu handler, K = the showing menus; g.b = the menu of one entry.
package androidx.appcompat.view.menu

import android.os.Handler
import android.os.Looper

class h_2 {
    @JvmField
    val I = Handler(Looper.getMainLooper())
    @JvmField
    val K: MutableList<Any?> = ArrayList()
}

class g_2(@JvmField val b: MenuBuilder)
