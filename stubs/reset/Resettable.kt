// Stand-in for a small interface the shrinker merged into AppMediator: makes a fresh entry.
package reset

interface Resettable {
    fun createEntry(): Any
}
