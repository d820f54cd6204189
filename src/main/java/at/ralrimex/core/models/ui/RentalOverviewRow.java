package at.ralrimex.core.models.ui;

import at.ralrimex.core.models.RentalLocal;

/**
 * Row model for the rental overview table.
 */
public record RentalOverviewRow(
        Long localId,
        String customer,
        String checkout,
        String due,
        String status,
        RentalLocal source
) {
}
