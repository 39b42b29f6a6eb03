// Stand-in for StfalconImageViewer (not served): how the viewer puts one image into its view.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
