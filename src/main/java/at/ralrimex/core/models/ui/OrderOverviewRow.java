package at.ralrimex.core.models.ui;

import at.ralrimex.core.models.OrderLocal;

/**
 * Row model for the orders overview table.
 *
 * <p>The underlying {@link at.ralrimex.core.models.OrderLocal} is kept for selection handling
 * (detail panel), while all render-related fields are extracted into strings/primitives.
 */
public record OrderOverviewRow(
        Long localId,
        String title,
        String customer,
        String expectedPickup,
        String expectedTime,
        String status,
        int progressPercent,
        int preparedLines,
        int totalLines,
        OrderLocal source
) {}
