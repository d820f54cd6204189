/*
 * Route argument holding an order's local id as a nullable Long.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record OrderDetailsArgs(Long orderLocalId) implements RouteArgs {}
