/*
 * One row of the inventory balance report, holding a product's stock counts and status as display
 * values.
 */
package at.ralrimex.core.models.ui.report;

public record InventoryBalanceReportRow(
        Long productLocalId,
        String productName,
        String categoryName,
        boolean serialized,
        int total,
        int available,
        int reserved,
        int uiRentable,
        String status
) {}
