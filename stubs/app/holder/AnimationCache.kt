// Stand-in for Lottie's NetworkCache (its temp-file methods are package-private in Lottie 6.1.0):
// animation files fetched from a url are kept under the cache folder, first as ".temp" files.
package app.holder

import app.composition.FileExtension
import java.io.File
import java.io.InputStream

class AnimationCache(private val folder: File) {
    fun cacheDir(): File = folder.also { it.mkdirs() }

    fun writeTempFile(url: String, stream: InputStream, extension: FileExtension): File {
        val file = File(cacheDir(), fileNameFor(url, extension, true))
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    companion object {
        fun fileNameFor(url: String, extension: FileExtension, temp: Boolean): String =
            "lottie_cache_" + url.replace("\\W+".toRegex(), "") + if (temp) extension.tempExtension() else extension.extension
    }
}
