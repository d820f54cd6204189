/*
 * Marker type for arguments passed to a route's controller.
 */
package at.ralrimex.ui.nav;

public interface RouteArgs {
}
