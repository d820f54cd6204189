/*
 * Route argument holding a rental's local id as a primitive long.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record RentalDetailsArgs(long rentalLocalId) implements RouteArgs {}
