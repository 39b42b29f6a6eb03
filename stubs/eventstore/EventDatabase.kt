// Stand-in for datatransport's SQLiteEventStore (not served) as the merged store callbacks use it.
// The transport stand-in keeps no events, so nothing in the app creates one.
package eventstore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import builders.MetricsBuilder
import metrics.ClientMetrics
import metrics.DropReason

abstract class EventDatabase(val wallClock: Clock, val config: Config) {
    abstract fun getDatabase(): SQLiteDatabase

    abstract fun recordDroppedEvents(count: Int, reason: DropReason, transportName: String)

    /** Runs [block] on the database in one transaction and returns its result. */
    fun runInTransaction(block: TransactionBlocks): Any? {
        val database = getDatabase()
        database.beginTransaction()
        try {
            val result = block.run(database)
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    fun interface Clock {
        fun getTime(): Long
    }

    class Config(val maxEventAgeMs: Long)

    companion object {
        /** Reads [cursor] with [reader] and closes it. */
        fun readCursor(cursor: Cursor, reader: CursorReaders): Any? = cursor.use { reader.read(it) }
    }
}

/** Reads the dropped-event rows (log_source, reason, count) into the builder's metrics (kind 2). */
class CursorReaders(store: EventDatabase, val map: HashMap<Any?, Any?>, val builder: MetricsBuilder, kind: Int) {
    fun read(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            val source = cursor.getString(0)
            val counts = map.getOrPut(source) { ArrayList<Pair<Int, Long>>() }
            @Suppress("UNCHECKED_CAST")
            (counts as MutableList<Pair<Int, Long>>).add(cursor.getInt(1) to cursor.getLong(2))
        }
        builder.logSources = ArrayList<Any?>(map.entries)
        return ClientMetrics(builder.window, builder.logSources, builder.globalState, builder.appNamespace)
    }
}

/** Blocks run in a store transaction: kind 0 loads every stored event context. */
class TransactionBlocks(kind: Int) {
    fun run(database: SQLiteDatabase): Any? {
        val contexts = ArrayList<transportctx.EventContext>()
        database.rawQuery("SELECT backend_name, priority FROM transport_contexts", arrayOf()).use { c ->
            while (c.moveToNext()) contexts.add(transportctx.EventContext(c.getString(0), c.getInt(1)))
        }
        return contexts
    }
}
