/*
 * Maps the engine's stored integers to enum constants and back. Each fromValue scans the entries
 * and falls back to a fixed default for an unknown number. DownloadError also sorts exception
 * messages into kinds through fromMessage. It carries a mutable throwable. Every constant is one
 * instance for the whole process, so that field is shared by all downloads that report the same
 * kind.
 */
package enums

/** State of a row of the `requests` table; the value is what the table stores. */
enum class Status(val value: Int) {
    /**
     * Rows keep these numbers, so each must stay unique and unchanged once stored.
     */
    NONE(0), QUEUED(1), DOWNLOADING(2), PAUSED(3), COMPLETED(4), CANCELLED(5), FAILED(6), REMOVED(7),
    DELETED(8), ADDED(9);

    companion object {
        /**
         * An unknown number gives NONE, e.g. 42 becomes NONE.
         */
        @JvmStatic
        fun fromValue(value: Int): Status = entries.firstOrNull { it.value == value } ?: NONE
    }
}

enum class Priority(val value: Int) {
    /**
     * The values are ordered, so comparing them ranks priorities: HIGH 1 > NORMAL 0 > LOW -1.
     */
    LOW(-1), NORMAL(0), HIGH(1);

    companion object {
        /**
         * An unknown number gives NORMAL, e.g. 5 becomes NORMAL.
         */
        @JvmStatic
        fun fromValue(value: Int): Priority = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}

/** Networks a download may use; GLOBAL_OFF on a request means "no own rule". */
enum class NetworkType(val value: Int) {
    GLOBAL_OFF(-1), ALL(0), WIFI_ONLY(1), UNMETERED(2);

    companion object {
        /**
         * An unknown number gives ALL, not GLOBAL_OFF, e.g. -5 becomes ALL.
         */
        @JvmStatic
        fun fromValue(value: Int): NetworkType = entries.firstOrNull { it.value == value } ?: ALL
    }
}

/** What to do when a request for an existing file is enqueued. */
enum class EnqueueAction(val value: Int) {
    REPLACE_EXISTING(0), INCREMENT_FILE_NAME(1), DO_NOT_ENQUEUE_IF_EXISTING(2), UPDATE_ACCORDINGLY(3);

    companion object {
        /**
         * An unknown number gives REPLACE_EXISTING.
         */
        @JvmStatic
        fun fromValue(value: Int): EnqueueAction = entries.firstOrNull { it.value == value } ?: REPLACE_EXISTING
    }
}

/** Download failure kinds; [throwable] carries the cause of the last failure. */
enum class DownloadError(val value: Int) {
    /**
     * UNKNOWN (-1) is also the fallback of both fromValue and fromMessage.
     */
    UNKNOWN(-1), NONE(0), FILE_NOT_CREATED(1), CONNECTION_TIMED_OUT(2), UNKNOWN_HOST(3), HTTP_NOT_FOUND(4),
    WRITE_PERMISSION_DENIED(5), NO_STORAGE_SPACE(6), NO_NETWORK_CONNECTION(7), EMPTY_RESPONSE_FROM_SERVER(8),
    REQUEST_ALREADY_EXIST(9), DOWNLOAD_NOT_FOUND(10), DATABASE_ERROR(11), REQUEST_NOT_SUCCESSFUL(12),
    ENQUEUE_NOT_SUCCESSFUL(13), FAILED_TO_RENAME_FILE(14), FILE_NOT_FOUND(15), REQUEST_LIST_NOT_DISTINCT(16);

    @Volatile
    var throwable: Throwable? = null

    fun attachThrowable(throwable: Throwable?) {
        this.throwable = throwable
    }

    companion object {
        @JvmStatic
        fun fromValue(value: Int): DownloadError = entries.firstOrNull { it.value == value } ?: UNKNOWN

        /** Maps an exception message to the error kind it tells of. */
        @JvmStatic
        fun fromMessage(message: String?): DownloadError {
            // A null message gives UNKNOWN at once.
            val text = message ?: return UNKNOWN
            // The checks run top to bottom and the first hit wins. For example, "timeout after
            // 404" gives CONNECTION_TIMED_OUT, because timeout is tested before 404.
            return when {
                text.contains("request_list_not_distinct") -> REQUEST_LIST_NOT_DISTINCT
                text.contains("request_with_file_path_already_exist") -> REQUEST_ALREADY_EXIST
                // The true argument ignores case, so "no space left" matches too. The ENOSPC and
                // snake_case tokens must match case exactly.
                text.contains("No space left", true) || text.contains("ENOSPC") -> NO_STORAGE_SPACE
                text.contains("timeout", true) || text.contains("timed out", true) -> CONNECTION_TIMED_OUT
                text.contains("Unable to resolve host", true) || text.contains("UnknownHost", true) -> UNKNOWN_HOST
                text.contains("404") -> HTTP_NOT_FOUND
                text.contains("EACCES") || text.contains("Permission denied", true) -> WRITE_PERMISSION_DENIED
                text.contains("ENOENT") || text.contains("No such file", true) -> FILE_NOT_FOUND
                text.contains("empty_response") -> EMPTY_RESPONSE_FROM_SERVER
                text.contains("download_not_found") -> DOWNLOAD_NOT_FOUND
                text.contains("failed_rename") -> FAILED_TO_RENAME_FILE
                else -> UNKNOWN
            }
        }
    }
}

/** Order in which queued requests start (by creation time within a priority). */
enum class PrioritySort { ASC, DESC }
