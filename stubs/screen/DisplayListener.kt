// Stand-in for ExoPlayer's VideoFrameReleaseHelper.DisplayHelper.Listener (private in ExoPlayer).
package screen

import android.view.Display

interface DisplayListener {
    fun onDisplayChanged(display: Display?)
}
