// Stand-in for a library's precondition helper (merged into MultiTypeHolder's request check).
package app.check

object Checks {
    @JvmStatic
    fun requireValue(value: Any?): Any = requireNotNull(value)

    @JvmStatic
    fun requireMatch(actual: String?, expected: String) {
        require(actual == expected) { "Unexpected source id: $actual" }
    }
}
