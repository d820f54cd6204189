/*
 * Server-to-client snapshot of one rental header with its embedded line snapshots. validate checks
 * only the header and never looks into the lines, and safeLines lets callers loop over the
 * children without a null check.
 */
package at.ralrimex.domain.sync.payload.rentals;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;
import java.util.List;

public record RentalSyncData(
        //Server identity
        Long id,

        //Correlation (if the rental was created offline and still references client temp ref)
        ClientEntityRef clientRef,

        //Domain
        LocationId locationId,
        Long customerId,
        Long createdBy,

        OffsetDateTime checkoutDate,
        OffsetDateTime dueDate,
        OffsetDateTime returnDate,

        String status,//RentalStatus.name()
        String notes,

        //Bookkeeping
        OffsetDateTime createdAt,
        OffsetDateTime updatedAt,
        Integer version,

        //Children
        List<RentalLineSyncData> lines
) {
    /**
     * A null lines field becomes an empty immutable list, so a snapshot without children iterates
     * as zero lines.
     */
    public List<RentalLineSyncData> safeLines() {
        return lines == null ? List.of() : lines;
    }

    /**
     * Throws IllegalStateException on the first null among id, locationId, status, updatedAt and
     * version, in that order; clientRef, customerId, createdBy, the three dates, notes and lines
     * may all be null.
     */
    public void validate() {
        if (id == null) {
            throw new IllegalStateException("RentalSyncData.id must not be null");
        }
        if (locationId == null) {
            throw new IllegalStateException("RentalSyncData.locationId must not be null");
        }
        if (status == null) {
            throw new IllegalStateException("RentalSyncData.status must not be null");
        }
        if (updatedAt == null) {
            throw new IllegalStateException("RentalSyncData.updatedAt must not be null");
        }
        if (version == null) {
            throw new IllegalStateException("RentalSyncData.version must not be null");
        }
    }
}
