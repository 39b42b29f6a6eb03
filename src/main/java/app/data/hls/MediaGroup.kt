package app.data.hls

/** An #EXT-X-MEDIA rendition of a master playlist (e.g. the AUDIO group a variant names). */
class MediaGroup(val type: String, val groupId: String, val name: String, val url: String)
