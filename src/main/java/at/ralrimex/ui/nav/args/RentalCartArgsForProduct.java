package at.ralrimex.ui.nav.args;

import at.ralrimex.ui.nav.RouteArgs;

public record RentalCartArgsForProduct(long productId, int quantity) implements RouteArgs {}
