package sql

import androidx.sqlite.SQLiteConnection

/** The connection the app's queries run on (androidx.sqlite). */
typealias SqlDatabase = SQLiteConnection
