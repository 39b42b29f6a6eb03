// Stand-in for Lottie's network loading parts that the served Lottie 6.1.0 lacks or keeps
// package-private (gzip files, the sync loaders' result): it loads through LottieCompositionFactory.
package app.composition

import android.content.Context
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import java.io.InputStream
import java.util.zip.ZipInputStream

enum class FileExtension(val extension: String) {
    JSON(".json"), ZIP(".zip"), GZIP(".gz");

    fun tempExtension(): String = ".temp$extension"
}

/**
 * Unlike Lottie's LottieResult, the exception is not kept, so a failed load shows only as a null
 * value.
 */
class LoadResult(val value: LottieComposition?, exception: Throwable?)

object CompositionLoader {
    @JvmStatic
    fun fromZipStream(context: Context, stream: ZipInputStream, cacheKey: String?): LoadResult =
        LottieCompositionFactory.fromZipStreamSync(context, stream, cacheKey).let { LoadResult(it.value, it.exception) }

    @JvmStatic
    fun fromJsonStream(stream: InputStream, cacheKey: String?): LoadResult =
        LottieCompositionFactory.fromJsonInputStreamSync(stream, cacheKey).let { LoadResult(it.value, it.exception) }
}
