/*
 * Lets the Downloads list open its host's drawer.
 */
package list

/** The activity that hosts the Downloads list; the list's menu button opens its drawer. */
interface ListHost {
    fun openMenu()
}
