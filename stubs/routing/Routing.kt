// Stand-in for androidx.mediarouter (not served): route descriptors and the routes the merged
// route callback updates.
package routing

import android.content.IntentFilter
import android.os.Bundle

interface RouteController

/** MediaRouteDescriptor: a route's settings in a bundle. */
class RouteDescriptor(val bundle: Bundle) {
    val id: String get() = bundle.getString("id").orEmpty()
}

/** MediaRouteDescriptor.Builder (nothing here reads a route's control filters). */
class RouteDescriptorBuilder(id: String, name: String) {
    val bundle = Bundle().apply {
        putString("id", id)
        putString("name", name)
    }

    /**
     * Ignores the filters, unlike MediaRouteDescriptor.Builder, which adds them to the
     * descriptor's bundle.
     */
    fun addControlFilters(controlFilters: Collection<IntentFilter>) = this

    fun build() = RouteDescriptor(bundle)
}

/** A route; nothing here reads its descriptor or group members, so they are not kept. */
class MediaRoute(provider: Any?, descriptorId: String, uniqueId: String) {
    fun applyDescriptor(descriptor: RouteDescriptor) {}

    fun updateGroupMembers(routes: Collection<*>) {}
}

class PendingRoute(val provider: Any?)
