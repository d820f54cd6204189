/*
 * Lets ViewFactory hand a loaded controller the router for navigation.
 */
package at.ralrimex.ui.nav;

public interface Navigable {
    void setRouter(AppRouter router);
}
