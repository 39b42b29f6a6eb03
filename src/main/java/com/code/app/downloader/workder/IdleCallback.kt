package com.code.app.downloader.workder

/** Told whether the download manager has nothing left to do. */
fun interface IdleCallback {
    fun invoke(idle: Boolean)
}
