/*
 * A thin wrapper that forwards each bind to the androidx SQLite statement.
 */
package app.util

import androidx.sqlite.SQLiteStatement

/** Binds entity values to an insert statement's placeholders (1-based). */
class SqlCursor(val statement: SQLiteStatement) {
    fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)

    fun bindNull(index: Int) = statement.bindNull(index)

    /**
     * Strings bind through bindText.
     */
    fun bindString(index: Int, value: String) = statement.bindText(index, value)
}
