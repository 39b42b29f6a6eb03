// Stand-in for androidx.mediarouter's global router state (not served), in Java so that its
// nullable fields read as the merged callback expects.
package routing;

import java.util.Collection;

public class RouterState {
    public RouteController pendingController;
    public PendingRoute pendingRoute;
    public RouteController selectedController;
    public MediaRoute selectedRoute;

    /**
     * Never checks that the id is free, unlike MediaRouter, which appends a number to an id
     * already in use.
     */
    public String createUniqueId(Object provider, String id) {
        return (provider == null ? "null" : provider.getClass().getName()) + ":" + id;
    }

    public void notifyRouteChange(RouterState state, MediaRoute route, RouteController controller, int reason,
            PendingRoute from, Collection<?> members) {
        selectedRoute = route;
        selectedController = controller;
        route.updateGroupMembers(members);
    }

    public void updateRouteDescriptor(MediaRoute route, RouteDescriptor descriptor) {
        if (route != null) route.applyDescriptor(descriptor);
    }
}
