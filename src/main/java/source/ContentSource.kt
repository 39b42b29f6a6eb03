/*
 * Per-site lookup contract: a link goes in, and the media files found behind it stream out.
 */
package source

import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable

/** A site's lookup: the media found behind a link of that site. */
interface ContentSource {
    fun fetchMedia(input: String): Flowable<MediaFile>
}
