/*
 * Callback that AppRouter invokes with the newly shown route.
 */
package at.ralrimex.ui.nav;

public interface RouteListener {
    void onRouteChanged(Route route);
}
