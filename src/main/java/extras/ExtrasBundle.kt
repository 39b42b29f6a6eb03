/*
 * Wraps a string map as read-only extras with value-based equals and hashCode. Two bundles with
 * the same entries therefore compare equal.
 */
package extras

/** Read-only string extras stored with a request (folder path, title, ...). */
class ExtrasBundle(map: Map<String, String> = emptyMap()) {
    /**
     * The map is copied, so later changes to the caller's map don't show here. Iteration keeps
     * insertion order.
     */
    private val data: Map<String, String> = LinkedHashMap(map)

    fun isEmpty(): Boolean = data.isEmpty()

    fun asMap(): Map<String, String> = data

    /**
     * A missing key gives defaultValue, which is "" unless the caller passes one.
     */
    fun getString(key: String, defaultValue: String = ""): String = data[key] ?: defaultValue

    override fun equals(other: Any?): Boolean = other is ExtrasBundle && other.data == data

    override fun hashCode(): Int = data.hashCode()

    override fun toString(): String = data.toString()

    companion object {
        @JvmField
        val EMPTY = ExtrasBundle()
    }
}
