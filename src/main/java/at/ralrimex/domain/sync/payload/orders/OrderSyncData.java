/*
 * Immutable server-side state of one order, with its embedded lines and an optional assignment to
 * a device or a location. validate() checks the required header fields one by one and throws
 * IllegalStateException at the first gap. safeLines() shields readers from a missing lines list.
 */
package at.ralrimex.domain.sync.payload.orders;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;
import java.util.List;

public record OrderSyncData(
        Long id,
        ClientEntityRef clientRef,

        LocationId locationId,
        Long customerId,
        Long createdBy,

        String title,
        String externalReference,

        OffsetDateTime expectedPickupAt,

        String status,
        String notes,

        OffsetDateTime createdAt,
        OffsetDateTime updatedAt,
        Integer version,

        Long assignedDeviceId,
        Long assignedLocationId,

        List<OrderLineSyncData> lines
) {
    /**
     * Returns an immutable empty list when lines is null.
     */
    public List<OrderLineSyncData> safeLines() {
        return lines == null ? List.of() : lines;
    }

    /**
     * Checks id, locationId, status, updatedAt and version only. The embedded lines are not
     * validated, and title, customer and the assignment ids may be null.
     */
    public void validate() {
        if (id == null) {
            throw new IllegalStateException("OrderSyncData.id must not be null");
        }
        if (locationId == null) {
            throw new IllegalStateException("OrderSyncData.locationId must not be null");
        }
        if (status == null) {
            throw new IllegalStateException("OrderSyncData.status must not be null");
        }
        if (updatedAt == null) {
            throw new IllegalStateException("OrderSyncData.updatedAt must not be null");
        }
        if (version == null) {
            throw new IllegalStateException("OrderSyncData.version must not be null");
        }
        // lines und customerId sind optional
    }
}
