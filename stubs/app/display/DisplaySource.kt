// Stand-in for ExoPlayer's VideoFrameReleaseHelper.DisplayHelper (private there): hands the
// current display to the frame-release listener.
package app.display

import screen.DisplayListener

interface DisplaySource {
    fun applyDisplay(downloadTask: DisplayListener)
}
