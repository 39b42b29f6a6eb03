/*
 * Holds a single Unit value, exposed as a static field for Java callers.
 */
package state

/** The shared empty value that the More tab's callbacks return: Kotlin's [Unit]. */
object EmptyState {
    @JvmField
    val instance: Unit = Unit
}
