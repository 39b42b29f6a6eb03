/*
 * Stores HLS download records in one SQLite table over a single connection. Every read and write
 * runs inside synchronized(lock), so threads never use the connection at the same time. The schema
 * is made in init. save upserts all 33 columns through the binder, getAll runs a query function,
 * get filters that list, and delete removes rows by uid.
 */
package hlsstore

import android.content.Context
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import app.download.DownloadQueryFunction
import app.download.hls.DownloadInfo
import app.downloader.query.AppHelpers
import app.util.SqlCursor

/** The `hlsdownload` table ([inMemory] keeps it for the process only). One connection, used under a lock. */
class HlsDownloadStore(context: Context, inMemory: Boolean) {
    /**
     * Guards connection, since one androidx.sqlite connection must be used by one thread at a
     * time.
     */
    private val lock = Any()
    /**
     * ":memory:" gives a database that lives only as long as this connection. Otherwise the file
     * sits under the app's databases folder, whose parent folders are made first.
     */
    private val connection: SQLiteConnection = AndroidSQLiteDriver().open(
        if (inMemory) ":memory:" else context.getDatabasePath("hlsdownload.db").also { it.parentFile?.mkdirs() }.absolutePath
    )
    private val binder = AppHelpers()

    /**
     * IF NOT EXISTS keeps an existing table unchanged, so editing this column list does not alter
     * a table that already exists on the device.
     */
    init {
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS hlsdownload (uid INTEGER NOT NULL PRIMARY KEY, url TEXT, orig_url TEXT, " +
                "title TEXT, file TEXT, thumbnail TEXT, group_uid TEXT, group_title TEXT, mime_type TEXT, " +
                "isImage INTEGER NOT NULL, isVideo INTEGER NOT NULL, createdAt INTEGER NOT NULL, metadata TEXT, " +
                "downloadedBytes INTEGER NOT NULL, totalSize INTEGER NOT NULL, status TEXT, " +
                "totalSegments INTEGER NOT NULL, downloadedSegments INTEGER NOT NULL, " +
                "downloadedSegmentsFilePos INTEGER NOT NULL, regionLength INTEGER, regionStart INTEGER, " +
                "regionEnd INTEGER, fileUri TEXT, bandwidth INTEGER, mediaUrl TEXT, type INTEGER NOT NULL, " +
                "downloadParentId INTEGER NOT NULL, mediaDownloadedBytes INTEGER NOT NULL, " +
                "mediaTotalSize INTEGER NOT NULL, mediaStatus TEXT, mediaTotalSegments INTEGER NOT NULL, " +
                "mediaDownloadedSegments INTEGER NOT NULL, mediaDownloadedSegmentsFilePos INTEGER NOT NULL)"
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun getAll(): List<DownloadInfo> = synchronized(lock) {
        // The cast is unchecked, so a wrong element type only fails when an item is used.
        DownloadQueryFunction(12).invoke(connection) as List<DownloadInfo>
    }

    /**
     * Reads every row and filters in memory, so the cost grows with the table. Returns null when
     * no row has that uid. The lock is taken only inside getAll.
     */
    fun get(uid: Int): DownloadInfo? = getAll().firstOrNull { it.uid == uid }

    /** Inserts or replaces [info]'s row. */
    fun save(info: DownloadInfo) {
        synchronized(lock) {
            // The binder fills the placeholders in INSERT's column order. use closes the statement
            // even when step throws.
            connection.prepare(INSERT).use { statement ->
                binder.bindValues(SqlCursor(statement), info)
                // A single step runs the insert. OR REPLACE removes any row with the same uid
                // first.
                statement.step()
            }
        }
    }

    fun delete(uids: List<Int>) {
        // An empty list returns before the lock or the connection is touched.
        if (uids.isEmpty()) return
        synchronized(lock) {
            // Builds one placeholder per uid, e.g. [4, 9] gives "IN (?,?)". It then binds 4 at
            // index 1 and 9 at index 2, since SQLite parameter indexes start at 1.
            connection.prepare("DELETE FROM hlsdownload WHERE uid IN (${uids.joinToString(",") { "?" }})").use { statement ->
                uids.forEachIndexed { index, uid -> statement.bindLong(index + 1, uid.toLong()) }
                statement.step()
            }
        }
    }

    companion object {
        /**
         * The 33 columns and 33 placeholders must stay in the order the binder binds values.
         */
        private const val INSERT =
            "INSERT OR REPLACE INTO hlsdownload (uid, url, orig_url, title, file, thumbnail, group_uid, group_title, " +
                "mime_type, isImage, isVideo, createdAt, metadata, downloadedBytes, totalSize, status, totalSegments, " +
                "downloadedSegments, downloadedSegmentsFilePos, regionLength, regionStart, regionEnd, fileUri, " +
                "bandwidth, mediaUrl, type, downloadParentId, mediaDownloadedBytes, mediaTotalSize, mediaStatus, " +
                "mediaTotalSegments, mediaDownloadedSegments, mediaDownloadedSegmentsFilePos) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }
}
