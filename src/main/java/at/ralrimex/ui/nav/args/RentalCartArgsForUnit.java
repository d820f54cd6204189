/*
 * Route argument holding a unit local id as a nullable Long.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record RentalCartArgsForUnit(Long unitLocalId) implements RouteArgs {}
