/*
 * Opens local download sources as streams positioned at a resume offset, choosing how to open each
 * one from the url's prefix, and reports how many bytes remain when the size is known.
 */
package com.code.app.downloader.manager

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Serves downloads whose source is on this device: `file://` urls, `content://` urls and
 * `fetchlocal://name` files in the engine's cache dir ([cachePath]). They need no network.
 */
class CacheFileServerDownloader(private val context: Context, private val cachePath: String) {

    fun canServe(url: String): Boolean =
        url.startsWith("file://") || url.startsWith("content://") || url.startsWith(LOCAL_SCHEME)

    /** Opens [url] positioned at [from]; returns the stream and the bytes left (-1 if unknown). */
    @Throws(IOException::class)
    fun open(url: String, from: Long): Pair<InputStream, Long> {
        // A content stream is skipped forward by from, and its remaining length is reported as -1.
        if (url.startsWith("content://")) {
            val input = context.contentResolver.openInputStream(Uri.parse(url))
                ?: throw IOException("Cannot open $url")
            input.skip(from)
            return input to -1L
        }
        val file = if (url.startsWith(LOCAL_SCHEME)) File(cachePath, url.removePrefix(LOCAL_SCHEME))
        else File(Uri.parse(url).path ?: throw IOException("Bad url $url"))
        if (!file.exists()) throw IOException("ENOENT (No such file) $file")
        val input = FileInputStream(file)
        input.channel.position(from)
        // Example: a 1000-byte file opened at 400 reports 600 bytes left.
        return input to (file.length() - from)
    }

    companion object {
        const val LOCAL_SCHEME = "fetchlocal://"
    }
}
