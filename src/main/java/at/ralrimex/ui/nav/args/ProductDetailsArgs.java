/*
 * Route argument holding a product's local id; a primitive, never null.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record ProductDetailsArgs(long productLocalId) implements RouteArgs {}
