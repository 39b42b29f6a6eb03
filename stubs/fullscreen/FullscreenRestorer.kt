// Stand-in for the ads video player's fullscreen exit state (Play services ads, not served), used
// by TaskDispatcher kind 16.
package fullscreen

import android.view.View
import playback.PlayerController

class FullscreenRestorer(val decorView: View, val rootView: View) {
    val restoreLayout = false
    var playerController: PlayerController? = null
    val playerListener: Any? = null
}
