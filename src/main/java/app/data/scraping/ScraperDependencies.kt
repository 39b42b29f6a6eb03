package app.data.scraping

import android.content.Context
import app.scheduler.MainScheduler
import com.code.data.utils.DataUtils

/** What the Instagram lookup needs: the context, the config decoder, the result mapper and the API. */
class ScraperDependencies(
    val context: Context,
    val dataUtils: DataUtils,
    val mainScheduler: MainScheduler,
    val instagramApi: InstagramApi,
)
