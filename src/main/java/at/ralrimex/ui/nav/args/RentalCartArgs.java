/*
 * Route argument holding a rental's local id; a primitive, never null.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record RentalCartArgs(long rentalLocalId) implements RouteArgs {}
