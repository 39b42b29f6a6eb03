/*
 * Bundles download-related callbacks into one function type. Each instance carries a kind and two
 * stored values, and invoke casts its argument and those values as that kind requires. The
 * heaviest branches run SQL against a database passed in as the argument. One binds ids and reads
 * every row into DownloadInfo objects; another binds ids and executes a single step. Other
 * branches relay enqueue results to manager listeners, show interstitial ads, save preferences,
 * remove a download batch and refresh the list, and configure alert dialogs. Prepared statements
 * are closed in finally blocks, so they are released even when binding or reading throws.
 */
package app.downloader.query

import com.code.app.R
import actions.PairAction
import ads.AdState
import ads.InterstitialAd
import alert.AlertBuilder
import alert.DialogClickListener
import android.content.SharedPreferences
import com.adsource.lib.AdManager
import com.code.app.downloader.DefaultDownloader
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.view.download.DownloadHostFragment
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.download.DownloadListViewModel
import dispatch.HandlerDispatcher
import enums.DownloadError
import enums.EnqueueAction
import enums.NetworkType
import enums.Priority
import enums.Status
import prefs.PreferencesProvider
import request.DownloadBatch
import sql.SqlDatabase
import sql.getColumnIndexOrThrow
import util.DownloadUtils

/**
 * Shared one-argument callback; [kind] selects the action that [invoke] runs with [first] and [second].
 */
class DownloadQueryHandler : (Any?) -> Any? {
    /**
     * Chooses the invoke branch; any value outside 0 to 9 reaches the dialog-configuring else
     * branch.
     */
    @JvmField
    val kind: Int

    /**
     * What this holds depends on kind: SQL text, a dispatcher, a manager, a fragment or a value
     * passed on to an action.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * The dao is not stored; the instance keeps only the query and its ids, for kind 0.
     */
    constructor(dao: DownloadDao, sql: String, ids: List<*>) {
        kind = 0
        first = sql
        second = ids
    }

    /**
     * The url goes into first and the fragment into second, the order in which kind 6 reads them.
     */
    constructor(fragment: DownloadListFragment, url: String) {
        kind = 6
        second = fragment
        first = url
    }

    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> {
                val sql = first as String
                val ids = second as List<*>
                // The argument is the open database; the statement prepared from it is closed in
                // the finally block below.
                val statement = (o as SqlDatabase).prepare(sql)
                try {
                    // SQLite bind parameters are 1-based. For example, ids [4, null] bind 4 at
                    // index 1 and NULL at index 2.
                    var index = 1
                    for (id in ids) {
                        if (id == null) {
                            statement.bindNull(index)
                        } else {
                            // Non-null ids must be Ints; any other type fails at the cast.
                            statement.bindLong(index, (id as Int).toLong())
                        }
                        index++
                    }
                    // Column positions are resolved by name once, before stepping; a missing
                    // column throws rather than letting the wrong field be read.
                    val idIndex = getColumnIndexOrThrow(statement, "_id")
                    val namespaceIndex = getColumnIndexOrThrow(statement, "_namespace")
                    val urlIndex = getColumnIndexOrThrow(statement, "_url")
                    val fileIndex = getColumnIndexOrThrow(statement, "_file")
                    val groupIndex = getColumnIndexOrThrow(statement, "_group")
                    val priorityIndex = getColumnIndexOrThrow(statement, "_priority")
                    val headersIndex = getColumnIndexOrThrow(statement, "_headers")
                    val writtenBytesIndex = getColumnIndexOrThrow(statement, "_written_bytes")
                    val totalBytesIndex = getColumnIndexOrThrow(statement, "_total_bytes")
                    val statusIndex = getColumnIndexOrThrow(statement, "_status")
                    val errorIndex = getColumnIndexOrThrow(statement, "_error")
                    val networkTypeIndex = getColumnIndexOrThrow(statement, "_network_type")
                    val createdIndex = getColumnIndexOrThrow(statement, "_created")
                    val tagIndex = getColumnIndexOrThrow(statement, "_tag")
                    val enqueueActionIndex = getColumnIndexOrThrow(statement, "_enqueue_action")
                    val identifierIndex = getColumnIndexOrThrow(statement, "_identifier")
                    val downloadOnEnqueueIndex = getColumnIndexOrThrow(statement, "_download_on_enqueue")
                    val extrasIndex = getColumnIndexOrThrow(statement, "_extras")
                    val maxAttemptsIndex = getColumnIndexOrThrow(statement, "_auto_retry_max_attempts")
                    val attemptsIndex = getColumnIndexOrThrow(statement, "_auto_retry_attempts")
                    val result = ArrayList<DownloadInfo>()
                    // Each step advances one row; an empty result leaves the list empty.
                    while (statement.step()) {
                        val info = DownloadInfo()
                        // The id is read as a 64-bit integer and narrowed to Int, so values beyond
                        // the Int range wrap.
                        info.id = statement.getLong(idIndex).toInt()
                        info.namespace = if (statement.isNull(namespaceIndex)) null else statement.getText(namespaceIndex)
                        info.url = if (statement.isNull(urlIndex)) null else statement.getText(urlIndex)
                        info.file = if (statement.isNull(fileIndex)) null else statement.getText(fileIndex)
                        info.group = statement.getLong(groupIndex).toInt()
                        // Integer codes are mapped back to enums through fromValue for priority,
                        // status, error, network type and enqueue action.
                        info.priority = Priority.fromValue(statement.getLong(priorityIndex).toInt())
                        info.headers = DownloadUtils.toHeaders(
                            if (statement.isNull(headersIndex)) null else statement.getText(headersIndex)
                        )
                        info.downloaded = statement.getLong(writtenBytesIndex)
                        info.total = statement.getLong(totalBytesIndex)
                        info.status = Status.fromValue(statement.getLong(statusIndex).toInt())
                        info.error = DownloadError.fromValue(statement.getLong(errorIndex).toInt())
                        info.networkType = NetworkType.fromValue(statement.getLong(networkTypeIndex).toInt())
                        info.created = statement.getLong(createdIndex)
                        info.tag = if (statement.isNull(tagIndex)) null else statement.getText(tagIndex)
                        info.enqueueAction = EnqueueAction.fromValue(statement.getLong(enqueueActionIndex).toInt())
                        info.identifier = statement.getLong(identifierIndex)
                        // Any nonzero stored value reads as true.
                        info.downloadOnEnqueue = statement.getLong(downloadOnEnqueueIndex).toInt() != 0
                        info.extras = DownloadUtils.toExtras(
                            if (statement.isNull(extrasIndex)) null else statement.getText(extrasIndex)
                        )
                        info.autoRetryMaxAttempts = statement.getLong(maxAttemptsIndex).toInt()
                        info.autoRetryAttempts = statement.getLong(attemptsIndex).toInt()
                        result.add(info)
                    }
                    // The list becomes the branch's value; the finally block still closes the
                    // statement after it is produced.
                    result
                } finally {
                    statement.close()
                }
            }
            1 -> {
                (first as HandlerDispatcher).handler.removeCallbacks(second as Runnable)
                Unit
            }
            2 -> {
                val sql = first as String
                val ids = second as IntArray
                val statement = (o as SqlDatabase).prepare(sql)
                try {
                    var index = 1
                    // Each id in the IntArray is bound in order, starting at index 1.
                    for (id in ids) {
                        statement.bindLong(index, id.toLong())
                        index++
                    }
                    // The statement is stepped once, its result is discarded and no rows are read.
                    statement.step()
                } finally {
                    statement.close()
                }
                Unit
            }
            3 -> {
                val manager = first as DownloadManager2
                val update = second as DownloadUpdate
                // A null throwable means the enqueue succeeded, and listeners receive QUEUED.
                val error = o as Throwable?
                if (error == null) {
                    DownloadManager2.notifyListeners(manager, DownloadStatus.QUEUED, update)
                } else {
                    // The update is marked failed before listeners see it, so they receive it in
                    // the error state.
                    update.markFailed(error)
                    DownloadManager2.notifyListeners(manager, DownloadStatus.ERROR, update)
                    DownloadUtils.logError()
                }
                Unit
            }
            4 -> {
                val fragment = first as DownloadHostFragment
                val activity = second as androidx.fragment.app.FragmentActivity
                // An ad is considered only when the argument is false and the ad state is not
                // suppressed; the manager must also report that it can show.
                if (!(o as Boolean) &&
                    !((fragment.adManager.get() as AdManager).adState().get() as AdState).isSuppressed
                ) {
                    val manager = fragment.adManager.get() as AdManager
                    val adSeed = app.premium.SelectorConfig.appConfig.adSeed
                    if (manager.canShow(true)) {
                        (manager.interstitial().get() as InterstitialAd).show(adSeed, activity)
                    }
                }
                Unit
            }
            5 -> {
                val alert = o as AlertBuilder
                alert.messageRes = 2131952090
                // The positive button carries a PairAction of kind 10 built from first and second.
                alert.positiveButton(2131951694, PairAction(10, first, second))
                alert.negativeButton(2131951681)
                Unit
            }
            6 -> {
                val fragment = second as DownloadListFragment
                val url = first as String
                // The url is saved only when the argument is false.
                if (!(o as Boolean)) {
                    (fragment.preferences.get() as SharedPreferences).edit()
                        .putString("last_cancelled_copied_url", url)
                        .apply()
                }
                Unit
            }
            7 -> {
                val fragment = first as DownloadListFragment
                val activity = second as androidx.fragment.app.FragmentActivity
                val selectedFolder = o as String
                // An empty folder string leaves the path text and the preference unchanged, but
                // ads are re-enabled in either case.
                if (selectedFolder.length > 0) {
                    fragment.binding.storagePathText.setText(selectedFolder)
                    val preferences: SharedPreferences = PreferencesProvider.getDefaultSharedPreferences(activity)
                    val editor = preferences.edit()
                    // The preference key comes from a string resource.
                    editor.putString(fragment.getString(2131952310), selectedFolder)
                    editor.apply()
                }
                (fragment.adManager.get() as AdManager).setEnabled(true)
                Unit
            }
            8 -> {
                val fragment = first as DownloadListFragment
                val batch = second as DownloadBatch
                (fragment.viewModel.downloader as DefaultDownloader).remove(batch)
                fragment.viewModel.reload()
                fragment.downloadAdapter?.notifyDataSetChanged()
                fragment.selectedIds.clear()
                val mode = fragment.actionMode
                if (mode != null) {
                    mode.finish()
                }
                Unit
            }
            // Delegates to the view model's handler with the stored callback and the loaded
            // summary, returning its result.
            9 -> DownloadListViewModel.onSummaryLoaded(
                first as DownloadListViewModel,
                second as (Any?) -> Any?,
                o as DownloadSummary
            )
            else -> {
                // The else branch configures an alert with a title, a message and a positive
                // button that has no click action.
                val alert = o as AlertBuilder
                alert.titleRes = 2131951824
                alert.messageRes = 2131951822
                alert.positiveButton(2131951691, null)
                // Built before the neutral button so that button's listener can carry it.
                val action = PairAction(14, first, second)
                val builder = alert.dialogBuilder
                val listener = DialogClickListener(1, action)
                // Neutral button of the underlying dialog
                // The neutral label is loaded through the builder's own context. Pressing it runs
                // PairAction kind 14 with first and second.
                builder.setNeutralButton(R.string.action_reward_profile, listener)
                Unit
            }
        }
    }
}
