/*
 * Immutable pair of route and arguments from which a screen is rebuilt.
 */
package at.ralrimex.ui.nav;

public record NavEntry(Route route, RouteArgs args) {
}
