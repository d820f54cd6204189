/*
 * One inventory transaction row for a report, with local and server ids of its rental and product
 * unit, and a dirty flag.
 */
package at.ralrimex.core.models.ui.report;

public record InventoryTxnReportRow(
        Long localId,
        Long serverId,
        String createdAt,
        String productName,
        String unitDisplay,
        int delta,
        String direction,
        String reason,
        String origin,
        Long rentalLocalId,
        Long rentalServerId,
        Long productUnitLocalId,
        Long productUnitServerId,
        boolean dirty
) {}
