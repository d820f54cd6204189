/*
 * Route argument holding a product local id as a primitive long.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record ProductEditArgs(long productLocalId) implements RouteArgs {}
