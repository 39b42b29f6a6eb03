package media

/** A file shown in the downloads' image viewer: the lookup's media file under the viewer's name. */
typealias MediaItem = com.code.domain.app.model.MediaFile

/** The downloads list's name for the same media file. */
typealias MediaFile = com.code.domain.app.model.MediaFile
