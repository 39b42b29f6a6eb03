/*
 * Finds a result column's position by name on an androidx.sqlite statement, and throws
 * IllegalArgumentException listing the available columns when the name is absent.
 */
package sql

import androidx.sqlite.SQLiteStatement

/** Index of the result column [name] of [statement]; throws when the query has no such column. */
fun getColumnIndexOrThrow(statement: SQLiteStatement, name: String): Int {
    val columns = statement.getColumnNames()
    val index = columns.indexOf(name)
    require(index >= 0) { "Column '$name' does not exist. Available columns: $columns" }
    return index
}
