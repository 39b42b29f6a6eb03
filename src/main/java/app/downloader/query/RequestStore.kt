/*
 * Persists RequestInfo rows in SQLite through a single androidx.sqlite connection. Every read and
 * write takes lock. AppHelpers binds a row's values, and reads run through DownloadQueryHandler
 * and DownloadQueryFunction.
 */
package app.downloader.query

import android.content.Context
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import app.download.DownloadQueryFunction
import app.util.SqlCursor
import enums.PrioritySort

/**
 * The `requests` table: every plain-file download with its state, so downloads survive a restart.
 * One connection, used under [lock].
 */
class RequestStore(context: Context, name: String) {
    private val lock = Any()
    /**
     * The database file is named after the engine namespace, and its folder is created first so
     * that the path exists before open.
     */
    private val connection: SQLiteConnection =
        AndroidSQLiteDriver().open(context.getDatabasePath("$name.db").also { it.parentFile?.mkdirs() }.absolutePath)
    private val binder = AppHelpers(this)

    /**
     * IF NOT EXISTS keeps existing rows when a store is reopened on the same file.
     */
    init {
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS requests (_id INTEGER NOT NULL PRIMARY KEY, _namespace TEXT, _url TEXT, " +
                "_file TEXT, _group INTEGER NOT NULL, _priority INTEGER NOT NULL, _headers TEXT, " +
                "_written_bytes INTEGER NOT NULL, _total_bytes INTEGER NOT NULL, _status INTEGER NOT NULL, " +
                "_error INTEGER NOT NULL, _network_type INTEGER NOT NULL, _created INTEGER NOT NULL, _tag TEXT, " +
                "_enqueue_action INTEGER NOT NULL, _identifier INTEGER NOT NULL, " +
                "_download_on_enqueue INTEGER NOT NULL, _extras TEXT, _auto_retry_max_attempts INTEGER NOT NULL, " +
                "_auto_retry_attempts INTEGER NOT NULL)"
        )
    }

    /** Inserts or replaces the row of [info]. */
    fun insert(info: RequestInfo) {
        synchronized(lock) {
            // use closes the prepared statement even if binding or step throws. The binder fills
            // INSERT's 20 placeholders.
            connection.prepare(INSERT).use { statement ->
                binder.bindValues(SqlCursor(statement), info)
                statement.step()
            }
        }
    }

    /**
     * INSERT OR REPLACE is keyed on _id, so an update is the same write as an insert: the row with
     * that id is replaced whole.
     */
    fun update(info: RequestInfo) = insert(info)

    fun delete(ids: List<Int>) {
        // An empty list returns early, since "IN ()" with no placeholders is not valid SQL.
        if (ids.isEmpty()) return
        synchronized(lock) {
            DownloadQueryHandler(2, "DELETE FROM requests WHERE _id IN (${placeholders(ids.size)})", ids.toIntArray())
                .invoke(connection)
        }
    }

    /**
     * Returns null when no row has that id.
     */
    fun get(id: Int): RequestInfo? = getByIds(listOf(id)).firstOrNull()

    @Suppress("UNCHECKED_CAST")
    fun getByIds(ids: List<Int>): List<RequestInfo> {
        if (ids.isEmpty()) return emptyList()
        synchronized(lock) {
            return DownloadQueryHandler(this, "SELECT * FROM requests WHERE _id IN (${placeholders(ids.size)})", ids)
                .invoke(connection) as List<RequestInfo>
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getAll(): List<RequestInfo> = synchronized(lock) {
        DownloadQueryFunction(this, 4).invoke(connection) as List<RequestInfo>
    }

    /** QUEUED rows, highest priority first, then by creation time in [sort] order. */
    @Suppress("UNCHECKED_CAST")
    fun getPendingDownloads(sort: PrioritySort): List<RequestInfo> = synchronized(lock) {
        DownloadQueryFunction(this, if (sort == PrioritySort.ASC) 3 else 2).invoke(connection) as List<RequestInfo>
    }

    /**
     * Taking lock makes close wait for a statement that is still running.
     */
    fun close() = synchronized(lock) { connection.close() }

    /**
     * placeholders(3) gives "?,?,?", one placeholder per bound id.
     */
    private fun placeholders(count: Int) = List(count) { "?" }.joinToString(",")

    companion object {
        private const val INSERT =
            "INSERT OR REPLACE INTO requests (_id, _namespace, _url, _file, _group, _priority, _headers, " +
                "_written_bytes, _total_bytes, _status, _error, _network_type, _created, _tag, _enqueue_action, " +
                "_identifier, _download_on_enqueue, _extras, _auto_retry_max_attempts, _auto_retry_attempts) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }
}
