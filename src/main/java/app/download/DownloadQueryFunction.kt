/*
 * Maps an integer kind to one of several unrelated single-argument actions: reading
 * download-request rows and HLS download rows from a SQLite connection, filling in alert builders,
 * pulling strings out of URI permissions and list items, setting up a fragment's toolbar, and
 * creating a download client. invoke casts its argument to whatever type the chosen kind expects,
 * so the caller must pass a matching object or the cast throws ClassCastException. The kind is
 * fixed when the instance is built, so each instance always runs the same branch. The query kinds
 * 2, 3, 4 and 12 prepare, step and close their own statements; kinds 8 and 9 work on a statement
 * the caller supplies.
 */
package app.download

import com.code.app.R
import android.content.Context
import android.content.UriPermission
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import sql.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.ads.AppMediator
import app.download.hls.DownloadInfo
import app.downloader.model.RequestEnumMapper
import app.downloader.model.RequestStatus
import app.downloader.query.RequestInfo
import app.downloader.query.RequestStore
import app.inject.ModelHolder
import app.ui.ViewClickListener
import alert.AlertBuilder
import com.code.app.view.main.listinput.ListInputItem
import com.code.app.view.more.MoreTabFragment
import kotlin.coroutines.CoroutineContext

/**
 * Single-argument callbacks; [kind] selects which one runs.
 */
class DownloadQueryFunction(private val kind: Int) : Function1<Any?, Any?> {

    constructor(store: RequestStore, kind: Int) : this(kind)

    /**
     * The return type depends on the kind: Unit for the builder and UI kinds, a String, Boolean,
     * List or DownloadClient for others, and the Long 1000 for any kind not listed below.
     */
    override fun invoke(p0: Any?): Any? {
        // Branches are matched by exact value, so two kinds can share an identical body (10, 11
        // and 14 do) and still stay separate entries.
        return when (kind) {
            // Returns the element only when it is a CoroutineDispatcher, otherwise null.
            21 -> (p0 as CoroutineContext.Element).takeIf { it is kotlinx.coroutines.CoroutineDispatcher }
            // The builder kinds (20, 19, 18, 15, 6) change the AlertBuilder in place and return
            // Unit, so the caller has to keep its own reference to the builder to show it.
            20 -> {
                (p0 as AlertBuilder).apply {
                    titleRes = R.string.reward_hourly_limit_title
                    messageRes = R.string.reward_limit_reached
                    // The positive button gets a null listener, so this branch attaches no extra
                    // action to the button.
                    setPositiveButton(2131951678, null)
                }
                Unit
            }
            // Only a title is set here, with no message, unlike kinds 20 and 18.
            19 -> {
                (p0 as AlertBuilder).apply {
                    titleRes = R.string.notice_try_later
                    setPositiveButton(2131951678, null)
                }
                Unit
            }
            // This is the only builder kind that also sets isCancelable, to false.
            18 -> {
                (p0 as AlertBuilder).apply {
                    titleRes = R.string.notice_title
                    messageRes = R.string.notice_message
                    // With isCancelable false, the positive button is the only way out that this
                    // branch sets up.
                    isCancelable = false
                    setPositiveButton(2131951691, null)
                }
                Unit
            }
            // Identity branch: the argument is returned as it is, after a cast that fails on
            // anything that is not a String.
            17 -> p0 as String
            // The toolbar comes from the fragment's binding, so the fragment's view must already
            // be inflated when this kind runs.
            16 -> {
                val fragment = p0 as MoreTabFragment
                (fragment.binding.F_3 as Toolbar).setNavigationIcon(2131231083)
                (fragment.binding.F_3 as Toolbar).setNavigationOnClickListener(ViewClickListener(fragment, 11))
                // The menu is filled only after the navigation icon and click listener are set, so
                // the toolbar is fully set up first.
                fragment.populateMenuItems()
                Unit
            }
            15 -> {
                (p0 as AlertBuilder).apply {
                    titleRes = R.string.msg_saf_folder_info
                    setPositiveButton(2131951678, null)
                }
                Unit
            }
            // Kinds 14, 11 and 10 each turn a granted UriPermission into the string form of its
            // Uri, for example for comparing or storing it as text.
            14 -> (p0 as UriPermission).uri.toString()
            13 -> {
                p0 as List<*>
                Unit
            }
            // Kind 12 hands the connection to loadHlsDownloads, which returns every row of the
            // hlsdownload table.
            12 -> loadHlsDownloads(p0)
            11 -> (p0 as UriPermission).uri.toString()
            10 -> (p0 as UriPermission).uri.toString()
            // Reads column 0 of every remaining row as a Long and narrows it to Int. The statement
            // is not closed here, so whoever prepared it must close it.
            9 -> {
                val cursor = p0 as SQLiteStatement
                buildList {
                    while (cursor.step()) {
                        // toInt keeps only the low 32 bits, so a stored 4294967297 becomes 1.
                        add(cursor.getLong(0).toInt())
                    }
                }
            }
            // Advances the supplied statement by one step and returns whether a row is now
            // available. For a write statement, that single step runs it.
            8 -> (p0 as SQLiteStatement).step()
            // Returns the value held by the list input item, without converting it.
            7 -> (p0 as ListInputItem).value
            6 -> {
                (p0 as AlertBuilder).apply {
                    titleRes = R.string.notice_not_available
                    setPositiveButton(2131951691, null)
                }
                Unit
            }
            // Turns a URL-like string into just its host where one exists, and otherwise keeps the
            // string as it was given.
            5 -> {
                val raw = p0 as String
                // A string with a scheme and an authority gives its host. A bare word with no
                // authority has a null host, so the elvis operator returns the original string.
                // runCatching also turns any exception from parsing into that same fallback.
                runCatching { Uri.parse(raw).host }.getOrNull() ?: raw
            }
            // Loads every request row with no filter, in whatever order SQLite returns them.
            4 -> {
                val db = p0 as SQLiteConnection
                val rows = ArrayList<RequestInfo>()
                // use closes the prepared statement when the block ends, including when mapping a
                // row throws.
                db.prepare("SELECT * FROM requests").use { cursor ->
                    val idCol = getColumnIndexOrThrow(cursor, "_id")
                    // Every column index is looked up once before stepping, so every row reuses
                    // the same positions instead of searching by name again.
                    val namespaceCol = getColumnIndexOrThrow(cursor, "_namespace")
                    val urlCol = getColumnIndexOrThrow(cursor, "_url")
                    val fileCol = getColumnIndexOrThrow(cursor, "_file")
                    val groupCol = getColumnIndexOrThrow(cursor, "_group")
                    val priorityCol = getColumnIndexOrThrow(cursor, "_priority")
                    val headersCol = getColumnIndexOrThrow(cursor, "_headers")
                    val writtenCol = getColumnIndexOrThrow(cursor, "_written_bytes")
                    val totalCol = getColumnIndexOrThrow(cursor, "_total_bytes")
                    val statusCol = getColumnIndexOrThrow(cursor, "_status")
                    val errorCol = getColumnIndexOrThrow(cursor, "_error")
                    val networkCol = getColumnIndexOrThrow(cursor, "_network_type")
                    val createdCol = getColumnIndexOrThrow(cursor, "_created")
                    val tagCol = getColumnIndexOrThrow(cursor, "_tag")
                    val enqueueActionCol = getColumnIndexOrThrow(cursor, "_enqueue_action")
                    val identifierCol = getColumnIndexOrThrow(cursor, "_identifier")
                    val downloadOnEnqueueCol = getColumnIndexOrThrow(cursor, "_download_on_enqueue")
                    val extrasCol = getColumnIndexOrThrow(cursor, "_extras")
                    val maxRetriesCol = getColumnIndexOrThrow(cursor, "_auto_retry_max_attempts")
                    val retriesCol = getColumnIndexOrThrow(cursor, "_auto_retry_attempts")
                    // Each step moves to the next row. When step returns false the table is
                    // exhausted, and an empty table gives an empty list.
                    while (cursor.step()) {
                        rows.add(
                            RequestInfo().apply {
                                // The id is stored as a Long and narrowed with toInt, so values
                                // beyond the Int range wrap around.
                                id = cursor.getLong(idCol).toInt()
                                namespace = if (cursor.isNull(namespaceCol)) null else cursor.getText(namespaceCol)
                                // Text columns that allow NULL are checked with isNull first, so a
                                // NULL column stays null instead of being read as text.
                                url = if (cursor.isNull(urlCol)) null else cursor.getText(urlCol)
                                file = if (cursor.isNull(fileCol)) null else cursor.getText(fileCol)
                                // Numeric columns such as group, sizes and counters are read
                                // without an isNull check.
                                group = cursor.getLong(groupCol).toInt()
                                priority = RequestEnumMapper.priorityOf(cursor.getLong(priorityCol).toInt())
                                // The headers JSON text, or null when the column is NULL, is
                                // passed to AppMediator.jsonToMap, which builds the headers map.
                                headers = AppMediator.jsonToMap(if (cursor.isNull(headersCol)) null else cursor.getText(headersCol))
                                writtenBytes = cursor.getLong(writtenCol)
                                totalBytes = cursor.getLong(totalCol)
                                // The stored integer codes for status, error, network type,
                                // priority and enqueue action become enum values through
                                // RequestEnumMapper.
                                status = RequestEnumMapper.statusOf(cursor.getLong(statusCol).toInt())
                                error = RequestEnumMapper.errorOf(cursor.getLong(errorCol).toInt())
                                networkType = RequestEnumMapper.networkTypeOf(cursor.getLong(networkCol).toInt())
                                created = cursor.getLong(createdCol)
                                tag = if (cursor.isNull(tagCol)) null else cursor.getText(tagCol)
                                enqueueAction = RequestEnumMapper.enqueueActionOf(cursor.getLong(enqueueActionCol).toInt())
                                identifier = cursor.getLong(identifierCol)
                                // Any non-zero stored value counts as true. For example 1 or 2
                                // gives true, and 0 gives false.
                                downloadOnEnqueue = cursor.getLong(downloadOnEnqueueCol).toInt() != 0
                                extras = AppMediator.jsonToExtras(if (cursor.isNull(extrasCol)) null else cursor.getText(extrasCol))
                                autoRetryMaxAttempts = cursor.getLong(maxRetriesCol).toInt()
                                autoRetryAttempts = cursor.getLong(retriesCol).toInt()
                            }
                        )
                    }
                }
                // The list is returned only after the statement has been closed by use.
                rows
            }
            // Loads only queued requests, highest priority first. Among equal priorities the
            // oldest comes first, because _created is sorted ascending.
            3 -> {
                val db = p0 as SQLiteConnection
                val rows = ArrayList<RequestInfo>()
                // Example: rows with equal priority and _created values 100 and 200 come back in
                // the order 100 then 200. Kind 2 returns them as 200 then 100.
                db.prepare("SELECT * FROM requests WHERE _status = ? ORDER BY _priority DESC, _created ASC").use { cursor ->
                    cursor.bindLong(1, RequestStatus.QUEUED.value.toLong())
                    // The status is bound before the first step, because the placeholder must hold
                    // its value when the query runs. Binding indexes start at 1 in SQLite.
                    val idCol = getColumnIndexOrThrow(cursor, "_id")
                    val namespaceCol = getColumnIndexOrThrow(cursor, "_namespace")
                    val urlCol = getColumnIndexOrThrow(cursor, "_url")
                    val fileCol = getColumnIndexOrThrow(cursor, "_file")
                    val groupCol = getColumnIndexOrThrow(cursor, "_group")
                    val priorityCol = getColumnIndexOrThrow(cursor, "_priority")
                    val headersCol = getColumnIndexOrThrow(cursor, "_headers")
                    val writtenCol = getColumnIndexOrThrow(cursor, "_written_bytes")
                    val totalCol = getColumnIndexOrThrow(cursor, "_total_bytes")
                    val statusCol = getColumnIndexOrThrow(cursor, "_status")
                    val errorCol = getColumnIndexOrThrow(cursor, "_error")
                    val networkCol = getColumnIndexOrThrow(cursor, "_network_type")
                    val createdCol = getColumnIndexOrThrow(cursor, "_created")
                    val tagCol = getColumnIndexOrThrow(cursor, "_tag")
                    val enqueueActionCol = getColumnIndexOrThrow(cursor, "_enqueue_action")
                    val identifierCol = getColumnIndexOrThrow(cursor, "_identifier")
                    val downloadOnEnqueueCol = getColumnIndexOrThrow(cursor, "_download_on_enqueue")
                    val extrasCol = getColumnIndexOrThrow(cursor, "_extras")
                    val maxRetriesCol = getColumnIndexOrThrow(cursor, "_auto_retry_max_attempts")
                    val retriesCol = getColumnIndexOrThrow(cursor, "_auto_retry_attempts")
                    // Row mapping is the same as in kind 4, so a change to the requests columns
                    // has to be made in kinds 4, 3 and 2 together.
                    while (cursor.step()) {
                        rows.add(
                            RequestInfo().apply {
                                // The same Int narrowing applies here as in kind 4.
                                id = cursor.getLong(idCol).toInt()
                                namespace = if (cursor.isNull(namespaceCol)) null else cursor.getText(namespaceCol)
                                url = if (cursor.isNull(urlCol)) null else cursor.getText(urlCol)
                                file = if (cursor.isNull(fileCol)) null else cursor.getText(fileCol)
                                group = cursor.getLong(groupCol).toInt()
                                priority = RequestEnumMapper.priorityOf(cursor.getLong(priorityCol).toInt())
                                headers = AppMediator.jsonToMap(if (cursor.isNull(headersCol)) null else cursor.getText(headersCol))
                                writtenBytes = cursor.getLong(writtenCol)
                                totalBytes = cursor.getLong(totalCol)
                                status = RequestEnumMapper.statusOf(cursor.getLong(statusCol).toInt())
                                error = RequestEnumMapper.errorOf(cursor.getLong(errorCol).toInt())
                                networkType = RequestEnumMapper.networkTypeOf(cursor.getLong(networkCol).toInt())
                                created = cursor.getLong(createdCol)
                                tag = if (cursor.isNull(tagCol)) null else cursor.getText(tagCol)
                                enqueueAction = RequestEnumMapper.enqueueActionOf(cursor.getLong(enqueueActionCol).toInt())
                                identifier = cursor.getLong(identifierCol)
                                // Any non-zero value counts as true, as in kind 4.
                                downloadOnEnqueue = cursor.getLong(downloadOnEnqueueCol).toInt() != 0
                                extras = AppMediator.jsonToExtras(if (cursor.isNull(extrasCol)) null else cursor.getText(extrasCol))
                                autoRetryMaxAttempts = cursor.getLong(maxRetriesCol).toInt()
                                autoRetryAttempts = cursor.getLong(retriesCol).toInt()
                            }
                        )
                    }
                }
                // The result holds only rows whose status matched the bound QUEUED value.
                rows
            }
            // Loads queued requests like kind 3, but ties in priority put the newest request
            // first, because _created is sorted descending.
            2 -> {
                val db = p0 as SQLiteConnection
                val rows = ArrayList<RequestInfo>()
                // Only the direction of the _created sort is different from kind 3.
                db.prepare("SELECT * FROM requests WHERE _status = ? ORDER BY _priority DESC, _created DESC").use { cursor ->
                    cursor.bindLong(1, RequestStatus.QUEUED.value.toLong())
                    // The index lookups and row mapping below are the same as in kinds 4 and 3.
                    val idCol = getColumnIndexOrThrow(cursor, "_id")
                    val namespaceCol = getColumnIndexOrThrow(cursor, "_namespace")
                    val urlCol = getColumnIndexOrThrow(cursor, "_url")
                    val fileCol = getColumnIndexOrThrow(cursor, "_file")
                    val groupCol = getColumnIndexOrThrow(cursor, "_group")
                    val priorityCol = getColumnIndexOrThrow(cursor, "_priority")
                    val headersCol = getColumnIndexOrThrow(cursor, "_headers")
                    val writtenCol = getColumnIndexOrThrow(cursor, "_written_bytes")
                    val totalCol = getColumnIndexOrThrow(cursor, "_total_bytes")
                    val statusCol = getColumnIndexOrThrow(cursor, "_status")
                    val errorCol = getColumnIndexOrThrow(cursor, "_error")
                    val networkCol = getColumnIndexOrThrow(cursor, "_network_type")
                    val createdCol = getColumnIndexOrThrow(cursor, "_created")
                    val tagCol = getColumnIndexOrThrow(cursor, "_tag")
                    val enqueueActionCol = getColumnIndexOrThrow(cursor, "_enqueue_action")
                    val identifierCol = getColumnIndexOrThrow(cursor, "_identifier")
                    val downloadOnEnqueueCol = getColumnIndexOrThrow(cursor, "_download_on_enqueue")
                    val extrasCol = getColumnIndexOrThrow(cursor, "_extras")
                    val maxRetriesCol = getColumnIndexOrThrow(cursor, "_auto_retry_max_attempts")
                    val retriesCol = getColumnIndexOrThrow(cursor, "_auto_retry_attempts")
                    // Each matching row becomes one new RequestInfo. Nothing is shared between
                    // rows except the column indexes.
                    while (cursor.step()) {
                        rows.add(
                            RequestInfo().apply {
                                id = cursor.getLong(idCol).toInt()
                                namespace = if (cursor.isNull(namespaceCol)) null else cursor.getText(namespaceCol)
                                url = if (cursor.isNull(urlCol)) null else cursor.getText(urlCol)
                                file = if (cursor.isNull(fileCol)) null else cursor.getText(fileCol)
                                group = cursor.getLong(groupCol).toInt()
                                priority = RequestEnumMapper.priorityOf(cursor.getLong(priorityCol).toInt())
                                headers = AppMediator.jsonToMap(if (cursor.isNull(headersCol)) null else cursor.getText(headersCol))
                                writtenBytes = cursor.getLong(writtenCol)
                                totalBytes = cursor.getLong(totalCol)
                                status = RequestEnumMapper.statusOf(cursor.getLong(statusCol).toInt())
                                error = RequestEnumMapper.errorOf(cursor.getLong(errorCol).toInt())
                                networkType = RequestEnumMapper.networkTypeOf(cursor.getLong(networkCol).toInt())
                                created = cursor.getLong(createdCol)
                                tag = if (cursor.isNull(tagCol)) null else cursor.getText(tagCol)
                                enqueueAction = RequestEnumMapper.enqueueActionOf(cursor.getLong(enqueueActionCol).toInt())
                                identifier = cursor.getLong(identifierCol)
                                downloadOnEnqueue = cursor.getLong(downloadOnEnqueueCol).toInt() != 0
                                extras = AppMediator.jsonToExtras(if (cursor.isNull(extrasCol)) null else cursor.getText(extrasCol))
                                autoRetryMaxAttempts = cursor.getLong(maxRetriesCol).toInt()
                                autoRetryAttempts = cursor.getLong(retriesCol).toInt()
                            }
                        )
                    }
                }
                // An empty list means no request currently has the queued status.
                rows
            }
            1 -> {
                p0 as ModelHolder
                Unit
            }
            // Builds a download client from a Context. It is a new instance on every call, so the
            // caller decides whether to keep it.
            0 -> {
                val context = p0 as Context
                // The cache directory is written into DownloadEnvironment before the client is
                // built, and it overwrites any value set by an earlier call.
                DownloadEnvironment.cacheDir = context.cacheDir
                // The client gets the application context rather than the passed one, so it does
                // not hold on to an Activity or another short-lived context.
                DownloadClient(context.applicationContext, 2, true, false)
            }
            else -> 1000L
        }
    }

    /**
     * Reads every row of hlsdownload into DownloadInfo objects, with no filter or ordering. The
     * statement is prepared and closed inside the use block.
     */
    private fun loadHlsDownloads(p0: Any?): Any? {
        val db = p0 as SQLiteConnection
        val rows = ArrayList<DownloadInfo>()
        db.prepare("SELECT * FROM hlsdownload").use { cursor ->
            val uidCol = getColumnIndexOrThrow(cursor, "uid")
            // Every one of these column lookups runs once, before the first step.
            val urlCol = getColumnIndexOrThrow(cursor, "url")
            val origUrlCol = getColumnIndexOrThrow(cursor, "orig_url")
            val titleCol = getColumnIndexOrThrow(cursor, "title")
            val fileCol = getColumnIndexOrThrow(cursor, "file")
            val thumbnailCol = getColumnIndexOrThrow(cursor, "thumbnail")
            val groupUidCol = getColumnIndexOrThrow(cursor, "group_uid")
            val groupTitleCol = getColumnIndexOrThrow(cursor, "group_title")
            val mimeTypeCol = getColumnIndexOrThrow(cursor, "mime_type")
            val isImageCol = getColumnIndexOrThrow(cursor, "isImage")
            val isVideoCol = getColumnIndexOrThrow(cursor, "isVideo")
            val createdAtCol = getColumnIndexOrThrow(cursor, "createdAt")
            val metadataCol = getColumnIndexOrThrow(cursor, "metadata")
            val downloadedBytesCol = getColumnIndexOrThrow(cursor, "downloadedBytes")
            val totalSizeCol = getColumnIndexOrThrow(cursor, "totalSize")
            val statusCol = getColumnIndexOrThrow(cursor, "status")
            val totalSegmentsCol = getColumnIndexOrThrow(cursor, "totalSegments")
            val downloadedSegmentsCol = getColumnIndexOrThrow(cursor, "downloadedSegments")
            val downloadedFilePosCol = getColumnIndexOrThrow(cursor, "downloadedSegmentsFilePos")
            val regionLengthCol = getColumnIndexOrThrow(cursor, "regionLength")
            val regionStartCol = getColumnIndexOrThrow(cursor, "regionStart")
            val regionEndCol = getColumnIndexOrThrow(cursor, "regionEnd")
            val fileUriCol = getColumnIndexOrThrow(cursor, "fileUri")
            val bandwidthCol = getColumnIndexOrThrow(cursor, "bandwidth")
            val mediaUrlCol = getColumnIndexOrThrow(cursor, "mediaUrl")
            val typeCol = getColumnIndexOrThrow(cursor, "type")
            val parentIdCol = getColumnIndexOrThrow(cursor, "downloadParentId")
            val mediaBytesCol = getColumnIndexOrThrow(cursor, "mediaDownloadedBytes")
            val mediaTotalCol = getColumnIndexOrThrow(cursor, "mediaTotalSize")
            val mediaStatusCol = getColumnIndexOrThrow(cursor, "mediaStatus")
            val mediaTotalSegCol = getColumnIndexOrThrow(cursor, "mediaTotalSegments")
            val mediaDownloadedSegCol = getColumnIndexOrThrow(cursor, "mediaDownloadedSegments")
            val mediaDownloadedFilePosCol = getColumnIndexOrThrow(cursor, "mediaDownloadedSegmentsFilePos")
            // Nullable text and nullable Long columns (region bounds, bandwidth and others) are
            // checked with isNull, so NULL stays distinct from 0. The isImage and isVideo flags
            // are true for any non-zero value. The Int fields are narrowed from Long with toInt.
            while (cursor.step()) {
                rows.add(
                    DownloadInfo(
                        uid = cursor.getLong(uidCol).toInt(),
                        url = if (cursor.isNull(urlCol)) null else cursor.getText(urlCol),
                        origUrl = if (cursor.isNull(origUrlCol)) null else cursor.getText(origUrlCol),
                        title = if (cursor.isNull(titleCol)) null else cursor.getText(titleCol),
                        file = if (cursor.isNull(fileCol)) null else cursor.getText(fileCol),
                        thumbnail = if (cursor.isNull(thumbnailCol)) null else cursor.getText(thumbnailCol),
                        groupUid = if (cursor.isNull(groupUidCol)) null else cursor.getText(groupUidCol),
                        groupTitle = if (cursor.isNull(groupTitleCol)) null else cursor.getText(groupTitleCol),
                        mimeType = if (cursor.isNull(mimeTypeCol)) null else cursor.getText(mimeTypeCol),
                        isImage = cursor.getLong(isImageCol).toInt() != 0,
                        isVideo = cursor.getLong(isVideoCol).toInt() != 0,
                        createdAt = cursor.getLong(createdAtCol),
                        metadata = if (cursor.isNull(metadataCol)) null else cursor.getText(metadataCol),
                        downloadedBytes = cursor.getLong(downloadedBytesCol),
                        totalSize = cursor.getLong(totalSizeCol),
                        status = if (cursor.isNull(statusCol)) null else cursor.getText(statusCol),
                        totalSegments = cursor.getLong(totalSegmentsCol).toInt(),
                        downloadedSegments = cursor.getLong(downloadedSegmentsCol).toInt(),
                        downloadedSegmentsFilePos = cursor.getLong(downloadedFilePosCol),
                        regionLength = if (cursor.isNull(regionLengthCol)) null else cursor.getLong(regionLengthCol),
                        regionStart = if (cursor.isNull(regionStartCol)) null else cursor.getLong(regionStartCol),
                        regionEnd = if (cursor.isNull(regionEndCol)) null else cursor.getLong(regionEndCol),
                        fileUri = if (cursor.isNull(fileUriCol)) null else cursor.getText(fileUriCol),
                        bandwidth = if (cursor.isNull(bandwidthCol)) null else cursor.getLong(bandwidthCol),
                        mediaUrl = if (cursor.isNull(mediaUrlCol)) null else cursor.getText(mediaUrlCol),
                        type = cursor.getLong(typeCol).toInt(),
                        downloadParentId = cursor.getLong(parentIdCol).toInt(),
                        mediaDownloadedBytes = cursor.getLong(mediaBytesCol),
                        mediaTotalSize = cursor.getLong(mediaTotalCol),
                        mediaStatus = if (cursor.isNull(mediaStatusCol)) null else cursor.getText(mediaStatusCol),
                        mediaTotalSegments = cursor.getLong(mediaTotalSegCol).toInt(),
                        mediaDownloadedSegments = cursor.getLong(mediaDownloadedSegCol).toInt(),
                        mediaDownloadedSegmentsFilePos = cursor.getLong(mediaDownloadedFilePosCol),
                    )
                )
            }
        }
        // The list holds one DownloadInfo per row, in the order the statement produced them, and
        // is empty when the table has no rows.
        return rows
    }
}
