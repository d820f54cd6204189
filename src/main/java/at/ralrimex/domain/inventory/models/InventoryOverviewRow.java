/*
 * Flat read model for one product at one location. It combines stock counts, serialized unit
 * counts and open-order quantities in a plain record with no checks or derived values.
 */
package at.ralrimex.domain.inventory.models;

public record InventoryOverviewRow(
        Long productId,
        String productName,
        boolean serialized,
        Long locationId,
        String locationName,
        int quantityTotal,
        int quantityAvailable,
        int serializedUnitCount,
        int serializedAvailableCount,
        int openOrderRequiredQuantity,
        int openOrderPreparedQuantity,
        int openOrderUnpreparedQuantity,
        int effectiveAvailableForNewOrders,
        int overbookedQuantity
) {
}
