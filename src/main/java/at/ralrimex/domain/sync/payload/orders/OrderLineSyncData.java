/*
 * Immutable server-side view of one order line. It holds the required and prepared quantities, an
 * optional unit id, the status, timestamps and a version.
 */
package at.ralrimex.domain.sync.payload.orders;

import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;

public record OrderLineSyncData(
        Long id,
        ClientEntityRef clientRef,

        Long productId,
        Long productUnitId,

        int requiredQuantity,
        int preparedQuantity,

        String status,
        String notes,

        OffsetDateTime createdAt,
        OffsetDateTime updatedAt,
        Integer version
) {
}
