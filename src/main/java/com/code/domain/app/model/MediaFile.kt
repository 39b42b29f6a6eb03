/*
 * A mutable record with no logic except fromDownload, which builds a viewer item from a stored
 * file. It picks a location, takes the file's extension, gets the MIME type from the platform and
 * lets MediaType choose the kind.
 */
package com.code.domain.app.model

import android.net.Uri
import android.webkit.MimeTypeMap
import media.MediaType
import java.io.File

/**
 * One media file: a lookup result (the file behind a link, with its quality variants or the
 * items of a carousel in [children]) or a finished download shown in the viewer.
 */
class MediaFile {
    var type: MediaType = MediaType.OTHER
    var name: String? = null
    var title: String? = null
    /** The link of the page the file was found on. */
    var pageUrl: String? = null
    /** The direct link of the media. */
    var url: String? = null
    /** The finished file: its content Uri, else null. */
    var uri: String? = null
    /** The finished file: its path on the device. */
    var path: String? = null
    var thumbnail: String? = null
    var resolution: String? = null
    var width: Int = 0
    var height: Int = 0
    var bandwidth: Long = 0
    /** Duration in milliseconds. */
    var duration: Long = 0
    var isVideo: Boolean = false
    var isLiveStream: Boolean = false
    /** True for an HLS master playlist, whose [children] are its quality variants. */
    var isMasterFile: Boolean = false
    var children: List<MediaFile>? = null
    @Transient
    var error: Throwable? = null

    companion object {
        /** A viewer item for the finished file at [uri] / [path], typed from its extension. */
        @JvmStatic
        fun fromDownload(uri: String?, path: String?): MediaFile {
            val location = path?.takeIf { it.isNotEmpty() } ?: uri?.let { Uri.parse(it).path } ?: ""
            val file = File(location)
            // The extension is lowercased before the lookup, so clip.MP4 is looked up as mp4.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            return MediaFile().apply {
                type = MediaType.of(mimeType)
                name = file.name
                // this. picks the fields, because the bare names are the parameters. An empty uri
                // is stored as null, while path is kept exactly as given.
                this.uri = uri?.takeIf { it.isNotEmpty() }
                this.path = path
            }
        }
    }
}
