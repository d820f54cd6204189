/*
 * Route argument pairing a product local id with an int quantity.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record RentalCartArgsForProduct(long productLocalId, int quantity) implements RouteArgs {}
