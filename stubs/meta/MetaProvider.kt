// Stand-in for a small library interface the shrinker merged into AppMediator (limits of a scale).
package meta

interface MetaProvider {
    val minScale: Float
    fun isLimitReached(channelCount: Float): Boolean
}
