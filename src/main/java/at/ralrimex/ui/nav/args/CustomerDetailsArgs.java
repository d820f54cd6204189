/*
 * Route argument with a customer's local id and a view-only flag.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record CustomerDetailsArgs(long customerLocalId, boolean viewOnly) implements RouteArgs {}
