/*
 * Builds an OkHttpClient with a 10 MiB (10,485,760 byte) disk cache in an "http" folder under
 * DownloadEnvironment.cacheDir, or under the context's cache dir when that is null. A retries
 * value of zero or less turns off retry on connection failure.
 */
package app.download

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

/**
 * Http client for lookups and downloads: a disk cache in [DownloadEnvironment.cacheDir],
 * [retries] > 0 retries failed connections, and the redirect rules.
 */
class DownloadClient(
    context: Context,
    retries: Int,
    followRedirects: Boolean,
    followSslRedirects: Boolean
) {
    val client: OkHttpClient = OkHttpClient.Builder()
        .cache(Cache(File(DownloadEnvironment.cacheDir ?: context.cacheDir, "http"), CACHE_SIZE))
        .retryOnConnectionFailure(retries > 0)
        .followRedirects(followRedirects)
        .followSslRedirects(followSslRedirects)
        .build()

    companion object {
        private const val CACHE_SIZE = 10L * 1024 * 1024
    }
}
