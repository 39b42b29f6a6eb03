/*
 * inflate builds the whole activity layout and looks up its three child views once, so callers
 * read them as fields instead of searching again.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.adsource.lib.DefaultBannerAdDisplayView
import com.code.app.R

/** Views of layout/activity_main: the drawer, the Downloads tab's container and the banner slot. */
class ActivityMainBinding(
    @JvmField val root: DrawerLayout,
    @JvmField val drawerLayout: DrawerLayout,
    @JvmField val adView: DefaultBannerAdDisplayView,
    @JvmField val mainContainer: View,
    @JvmField val drawerContainer: View,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The cast throws ClassCastException if the layout's root is not a DrawerLayout. That
            // one root fills both root and drawerLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            return ActivityMainBinding(
                root,
                root,
                root.findViewById(R.id.ad_view),
                root.findViewById(R.id.main_container),
                root.findViewById(R.id.drawer_container),
            )
        }
    }
}
