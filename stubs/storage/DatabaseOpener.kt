// Stand-in for Room's internal holder of the opened database (room-runtime internals, not
// reachable), written by DownloadUiHandler kind 8.
package storage

import androidx.sqlite.db.SupportSQLiteDatabase

class DatabaseOpener {
    var database: SupportSQLiteDatabase? = null
}
