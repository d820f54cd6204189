/*
 * Records one signed quantity change for a product, optionally tied to a unit and a rental.
 * validate rejects a zero delta or a null reason, but building the record alone does not run these
 * checks.
 */
package at.ralrimex.domain.inventory.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;

/**
 * Represents an inventory transaction.
 */
public record InventoryTxn(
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

    public void validate() {
        if (delta == 0)
            throw new IllegalArgumentException("Delta cannot be zero");

        if (reason == null)
            throw new IllegalArgumentException("Reason required");
    }
}
