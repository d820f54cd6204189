/*
 * Route argument carrying a category's local id as a nullable Long.
 */
package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record CategoryDetailsArgs(Long categoryLocalId) implements RouteArgs {}
