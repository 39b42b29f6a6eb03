package app.ui.dialog

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/** Transitions of images loaded into dialogs and sheets. */
object ImageTransitions {
    /** A short cross-fade from the placeholder. */
    @JvmField
    val DEFAULT: DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade()
}
