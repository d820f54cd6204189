/*
 * Route argument holding a unit's local id as a nullable Long.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record ProductUnitEditArgs(Long unitLocalId) implements RouteArgs {}
