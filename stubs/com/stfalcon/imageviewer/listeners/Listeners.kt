// Stand-in for StfalconImageViewer's listeners.
package com.stfalcon.imageviewer.listeners

fun interface OnImageChangeListener {
    fun onImageChange(position: Int)
}

fun interface OnDismissListener {
    fun onDismiss()
}
