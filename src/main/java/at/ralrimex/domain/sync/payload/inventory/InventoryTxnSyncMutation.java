/*
 * Client-sent change to the inventory ledger. Its validate() limits it to creating new
 * transactions with a nonzero delta.
 */
package at.ralrimex.domain.sync.payload.inventory;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;
import java.util.Objects;

public record InventoryTxnSyncMutation(
        ClientEntityRef clientEntityRef,
        LocationId locationId,

        Long productId,
        Long productUnitId,

        Long rentalId,
        int delta,
        String reason,

        Long createdBy,
        OffsetDateTime updatedAt,
        SyncOperation operation
) {
    /**
     * Throws NullPointerException naming the first missing required field. productId,
     * productUnitId, rentalId and createdBy may stay null.
     */
    public void validate() {
        Objects.requireNonNull(clientEntityRef, "clientEntityRef");
        Objects.requireNonNull(locationId, "locationId");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(updatedAt, "updatedAt");
        Objects.requireNonNull(operation, "operation");

        // UPDATE and DELETE are rejected even when every field is present, so ledger entries can
        // only be added through this type.
        if (operation != SyncOperation.CREATE) {
            throw new IllegalStateException("InventoryTxnSyncMutation only supports CREATE");
        }

        // A zero delta would move no quantity. Positive and negative values both pass.
        if (delta == 0) {
            throw new IllegalStateException("delta cannot be zero");
        }
    }
}
