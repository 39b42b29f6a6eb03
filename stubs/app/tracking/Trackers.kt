// Stand-ins for two small library holders merged into MultiTypeHolder: a running int total and a
// sized holder.
package app.tracking

class IntTracker(initial: Int) {
    var total = initial
        private set

    fun add(value: Int) { total += value }
}

class DefaultHolder(val capacity: Int) {
    val items = ArrayList<Any?>(capacity)
}
