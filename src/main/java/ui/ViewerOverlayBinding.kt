package ui

import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** Views of layout/viewer_overlay, drawn over the image viewer: close, share and the title. */
class ViewerOverlayBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val closeButton: ImageButton,
    @JvmField val shareButton: ImageButton,
    @JvmField val titleText: TextView,
)
