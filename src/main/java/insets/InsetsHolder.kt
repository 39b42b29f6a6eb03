/*
 * Implementers keep the left, top and right insets, then lay themselves out in applyInsets.
 */
package insets

/** A view part that keeps the system-window insets it was given and lays itself out by them. */
interface InsetsHolder {
    var leftInset: Int
    var topInset: Int
    var rightInset: Int
    fun applyInsets()
}
