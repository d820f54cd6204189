/*
 * Navigates between screens inside one StackPane: each move asks ViewFactory for a freshly loaded
 * view, makes it the host's only child, then hands its controller the route arguments. The back
 * stack holds route-and-args entries taken from the factory's record of the last screen it
 * created, so back() rebuilds earlier screens instead of reusing them. Listeners hear of each
 * route change.
 */
package at.ralrimex.ui.nav;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class AppRouter {

    private final StackPane host;
    private final ViewFactory viewFactory;
    private final Deque<NavEntry> backStack = new ArrayDeque<>();
    private final List<RouteListener> listeners = new ArrayList<>();
    private Route currentRoute;

    public AppRouter(StackPane host, ViewFactory viewFactory) {
        this.host = Objects.requireNonNull(host);
        this.viewFactory = Objects.requireNonNull(viewFactory);
    }

    public void go(Route route) {
        go(route, null);
    }

    public void go(Route route, RouteArgs args) {
        Objects.requireNonNull(route);
        // Same route: reload with the new args, without pushing history or notifying listeners.
        if (currentRoute == route) {
            show(route, args);
            return;
        }

        // Read before show, because create overwrites this entry. Example: on DASHBOARD,
        // go(PRODUCTS) pushes (DASHBOARD, null), and back() then rebuilds the dashboard.
        NavEntry current = currentEntry();
        if (current != null) backStack.push(current);

        show(route, args);
        currentRoute = route;
        notifyRouteChanged(route);
    }

    public void replace(Route route, RouteArgs args) {
        Objects.requireNonNull(route);

        backStack.clear();
        show(route, args);

        currentRoute = route;
        notifyRouteChanged(route);
    }

    public void back() {
        if (backStack.isEmpty()) return;

        // Nothing is pushed here, so repeated calls walk the stack down to empty.
        NavEntry prev = backStack.pop();
        show(prev.route(), prev.args());

        currentRoute = prev.route();
        notifyRouteChanged(prev.route());
    }

    public void popUntil(Route target) {
        // Leaves the matching entry on top; with no match the stack ends empty.
        while (!backStack.isEmpty() && backStack.peek().route() != target)
            backStack.pop();
    }

    public void goAfterFlow(Route route, Route popUntil) {
        // The screen being left is not pushed, so a later back() lands on the target.
        popUntil(popUntil);
        show(route, null);

        currentRoute = route;
        notifyRouteChanged(route);
    }

    public void goIfNotCurrent(Route route, RouteArgs args) {
        if (currentRoute == route) return;
        go(route, args);
    }

    public boolean canGoBack() {
        return !backStack.isEmpty();
    }

    private void show(Route route, RouteArgs args) {
        ViewFactory.ViewAndController vc = viewFactory.create(route, args);

        Node view = vc.view();
        host.getChildren().setAll(view);

        viewFactory.postShow(vc.controller());
        viewFactory.deliverArgs(vc.controller(), args);
    }

    private NavEntry currentEntry() {
        return viewFactory.getCurrentEntry();
    }

    public void addRouteListener(RouteListener listener) {
        listeners.add(listener);
    }

    public void removeRouteListener(RouteListener listener) {
        listeners.remove(listener);
    }

    public Route currentRoute() {
        return currentRoute;
    }

    private void notifyRouteChanged(Route route) {
        // A copy lets listeners add or remove listeners from inside the callback.
        for (RouteListener l : List.copyOf(listeners)) {
            l.onRouteChanged(route);
        }
    }
}
