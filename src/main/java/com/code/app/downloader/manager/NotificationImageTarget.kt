/*
 * Glide target that ends in exactly one showDownloadCompleted call on the notifier: with a bitmap
 * when the thumbnail loads, without one when the load fails. width and height are the size
 * requested from Glide. The target keeps no reference to the resource, so onLoadCleared has
 * nothing to release.
 */
package com.code.app.downloader.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.code.app.downloader.model.DownloadConfig
import com.code.app.downloader.model.DownloadUpdate

/** Loads the thumbnail of a finished download and shows the "download completed" notification with it. */
class NotificationImageTarget(
    width: Int,
    height: Int,
    private val notifier: DownloadNotifier,
    private val context: Context,
    private val config: DownloadConfig,
    private val update: DownloadUpdate,
    private val title: String,
    private val fileName: String?
) : CustomTarget<Drawable>(width, height) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        notifier.showDownloadCompleted(context, config, update, title, fileName ?: "", toBitmap(resource))
    }

    /** Without a thumbnail (not an image or video) the notification comes without a picture. */
    override fun onLoadFailed(errorDrawable: Drawable?) {
        notifier.showDownloadCompleted(context, config, update, title, fileName ?: "", null)
    }

    override fun onLoadCleared(placeholder: Drawable?) = Unit

    /**
     * A BitmapDrawable's own bitmap is reused; any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is at least 1.
        val bitmap = Bitmap.createBitmap(
            maxOf(1, drawable.intrinsicWidth), maxOf(1, drawable.intrinsicHeight), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
