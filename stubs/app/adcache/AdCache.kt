// Stand-in for play-services-ads' internal cache of preloaded ads (merged into MultiTypeHolder).
package app.adcache

import java.util.concurrent.ConcurrentHashMap

class AdCache {
    val ads = ConcurrentHashMap<Any?, Any?>()
}
