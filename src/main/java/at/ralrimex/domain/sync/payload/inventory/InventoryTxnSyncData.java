/*
 * Immutable server-side view of one inventory ledger transaction. It pairs the server id with the
 * client reference, a signed int quantity delta, timestamps and a version.
 */
package at.ralrimex.domain.sync.payload.inventory;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;

public record InventoryTxnSyncData(
        Long id,
        ClientEntityRef clientRef,
        LocationId locationId,
        Long productId,
        Long productUnitId,
        Long rentalId,
        int delta,
        String reason,
        Long createdBy,
        OffsetDateTime createdAt,
        OffsetDateTime updatedAt,
        int version
) {
}
