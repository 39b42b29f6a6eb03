// Stand-in for a small interface the shrinker merged into AppMediator (a scalable holder).
package tasks

import holders.Holder

interface Loadable {
    val scale: Float
    val isEmpty: Boolean
    fun supports(entriesCount: Float): Boolean
    fun createHolder(): Holder
}
