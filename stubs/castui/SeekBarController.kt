// Stand-in for play-services-cast-framework's seek bar UI controller (not served): no cast session
// exists here, so there is no media client.
package castui

import seek.SeekOptions

class SeekBarController {
    val listeners: MutableList<Any> = ArrayList()
    val timeline = Timeline()
    val mediaClient: MediaClient? = null

    class Timeline {
        fun startPosition(): Int = 0
        fun isLiveEdge(position: Long): Boolean = false
    }

    interface MediaClient {
        fun hasMediaSession(): Boolean
        fun isLiveStream(): Boolean
        fun seek(options: SeekOptions)
    }
}
