package sqlsupport

/** The database handle a DatabaseOpener holds. */
typealias SupportDatabase = androidx.sqlite.db.SupportSQLiteDatabase
