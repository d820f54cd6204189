/*
 * Controllers implementing this receive their route's arguments, possibly null, after each show.
 */
package at.ralrimex.ui.nav;

public interface RouteAware<T extends RouteArgs> {
    void onRoute(T args);
}
