/*
 * Route argument pairing a product's local id with a nullable unit id.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record ProductUnitArgs(long productLocalId, Long unitLocalId) implements RouteArgs {}
