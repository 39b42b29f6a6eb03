/*
 * A single-method interface, so Kotlin or Java lambdas can implement it.
 */
package app.util

/** Result callback of an engine operation; it runs on the main thread. */
fun interface Action {
    fun call(result: Any?)
}
