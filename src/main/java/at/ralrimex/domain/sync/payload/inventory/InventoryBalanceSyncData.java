/*
 * Immutable snapshot of one product's stock at one location, with total and available counts and a
 * version number.
 */
package at.ralrimex.domain.sync.payload.inventory;

import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;

public record InventoryBalanceSyncData(
        Long productId,
        LocationId locationId,
        int quantityTotal,
        int quantityAvailable,
        int version,
        OffsetDateTime updatedAt
) {
}
