// Stand-in for the private state of ExoPlayer's SphericalGLSurfaceView that TaskDispatcher kind 7
// releases.
package video

import android.graphics.SurfaceTexture
import android.view.Surface
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import java.util.concurrent.CopyOnWriteArrayList

open class SphericalVideoView {
    var surface: Surface? = null
    var surfaceTexture: SurfaceTexture? = null
    val videoSurfaceListeners = CopyOnWriteArrayList<SphericalGLSurfaceView.VideoSurfaceListener>()
}
