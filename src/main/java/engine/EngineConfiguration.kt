package engine

import android.content.Context
import com.code.app.downloader.manager.CacheFileServerDownloader
import enums.NetworkType
import enums.PrioritySort
import httpdownload.HttpClientDownloader

/** Settings an engine instance is built with. */
class EngineConfiguration(
    val context: Context,
    val concurrentLimit: Int,
    val downloader: HttpClientDownloader,
    val globalNetworkType: NetworkType,
    val logger: EngineLogger,
    val prioritySort: PrioritySort,
    val fileServerDownloader: CacheFileServerDownloader,
    val autoRetryMaxAttempts: Int,
    val namespace: String = "LibGlobalFetchLib",
    val progressInterval: Long = 1000L
)
