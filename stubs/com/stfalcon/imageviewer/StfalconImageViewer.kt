// Stand-in for StfalconImageViewer (com.github.stfalcon-studio, not served): a full-screen dialog
// that pages through the images, each loaded by the caller's ImageLoader, with an optional overlay.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader

class StfalconImageViewer<T> private constructor(context: Context, private val builder: Builder<T>) {
    private val images: List<T> = builder.images
    private val pager = MultiTouchViewPager(context)
    private val adapter = ImagesAdapter()
    private val dialog: Dialog

    init {
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                builder.imageChangeListener?.onImageChange(position)
            }
        })
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.BLACK)
        root.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        builder.overlayView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            root.addView(it)
        }
        dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.setOnDismissListener { builder.dismissListener?.onDismiss() }
        pager.currentItem = builder.startPosition
    }

    /**
     * Here [animate] is ignored. The real viewer, given true, plays the open transition from the
     * image passed to withTransitionFrom.
     */
    fun show(animate: Boolean) {
        if (images.isNotEmpty()) dialog.show()
    }

    /**
     * Dismisses at once, where the real viewer plays its close transition first.
     */
    fun close() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun isShowing(): Boolean = dialog.isShowing

    fun currentPosition(): Int = pager.currentItem

    private inner class ImagesAdapter : PagerAdapter() {
        override fun getCount(): Int = images.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A plain ImageView, unlike the real viewer's zoomable photo views, so pages here
            // offer no pinch zoom and no swipe-to-dismiss.
            val imageView = ImageView(container.context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            builder.imageLoader.loadImage(imageView, images[position])
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    class Builder<T>(private val context: Context, val images: List<T>, val imageLoader: ImageLoader<T>) {
        var startPosition = 0
            private set
        var overlayView: View? = null
            private set
        var imageChangeListener: OnImageChangeListener? = null
            private set
        var dismissListener: OnDismissListener? = null
            private set

        fun withStartPosition(position: Int) = apply { startPosition = position }
        fun withOverlayView(view: View?) = apply { overlayView = view }
        /** The open animation from [imageView] is not played here. */
        fun withTransitionFrom(imageView: ImageView?) = this
        fun withImageChangeListener(listener: OnImageChangeListener?) = apply { imageChangeListener = listener }
        fun withDismissListener(listener: OnDismissListener?) = apply { dismissListener = listener }

        fun build(): StfalconImageViewer<T> = StfalconImageViewer(context, this)
    }
}
