// Stand-in for androidx.mediarouter (not served): route descriptors and the routes the merged
// route callback updates.
package routing

import android.content.IntentFilter
import android.os.Bundle

interface RouteController

/** MediaRouteDescriptor: a route's settings in a bundle. */
class RouteDescriptor(val bundle: Bundle) {
    val id: String get() = bundle.getString("id").orEmpty()
    val name: String get() = bundle.getString("name").orEmpty()
    val controlFilters: List<IntentFilter>
        get() = bundle.getParcelableArrayList<IntentFilter>("controlFilters").orEmpty()
}

/** MediaRouteDescriptor.Builder. */
class RouteDescriptorBuilder(id: String, name: String) {
    val bundle = Bundle().apply {
        putString("id", id)
        putString("name", name)
    }
    private val filters = ArrayList<IntentFilter>()

    fun addControlFilters(controlFilters: Collection<IntentFilter>): RouteDescriptorBuilder {
        controlFilters.forEach { if (it !in filters) filters.add(it) }
        return this
    }

    fun build(): RouteDescriptor {
        bundle.putParcelableArrayList("controlFilters", ArrayList(filters))
        return RouteDescriptor(bundle)
    }
}

class MediaRoute(val provider: Any?, descriptorId: String, uniqueId: String) {
    var descriptor: RouteDescriptor? = null
        private set
    val members: MutableList<Any?> = ArrayList()

    fun applyDescriptor(descriptor: RouteDescriptor) { this.descriptor = descriptor }

    fun updateGroupMembers(routes: Collection<*>) {
        members.clear()
        members.addAll(routes)
    }
}

class PendingRoute(val provider: Any?)
