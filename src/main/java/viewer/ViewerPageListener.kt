/*
 * Updates the image viewer overlay's title with the name of the file now on screen each time the
 * page changes.
 */
package viewer

import com.code.app.view.download.DownloadListFragment
import com.code.domain.app.model.MediaFile
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import ui.ViewerOverlayBinding

/**
 * Page listener of the downloads' image viewer: shows the name of the file on screen in the
 * overlay's title.
 */
class ViewerPageListener(
    val images: List<MediaFile>,
    val binding: ViewerOverlayBinding,
    val fragment: DownloadListFragment,
    val kind: Int,
) : OnImageChangeListener {
    override fun onImageChange(position: Int) {
        // A position outside the list leaves the previous title in place.
        val media = images.getOrNull(position) ?: return
        binding.titleText.text = media.name
    }
}
