/*
 * Because it is a fun interface, a lambda taking done can implement it.
 */
package app.downloader.query

/** Told how the rate dialog ended: true once the user rated, gave feedback or shared. */
fun interface RateResultCallback {
    operator fun invoke(done: Boolean)
}
