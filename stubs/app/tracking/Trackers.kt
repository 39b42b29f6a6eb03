// Stand-ins for two small library holders merged into MultiTypeHolder: a counter (nothing here
// reads its total) and a sized holder.
package app.tracking

class IntTracker(initial: Int) {
    fun add(value: Int) {}
}

class DefaultHolder(capacity: Int)
