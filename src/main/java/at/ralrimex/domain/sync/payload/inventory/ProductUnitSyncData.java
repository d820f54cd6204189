/*
 * Immutable server-side state of a single product unit, which is identified by its serial number.
 * The validate() check walks the fields in order and throws IllegalStateException at the first
 * violation.
 */
package at.ralrimex.domain.sync.payload.inventory;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;

public record ProductUnitSyncData(
        Long id,
        ClientEntityRef clientRef,

        String serialNo,
        String barcode,

        LocationId locationId,

        String status,
        String condition,
        String notes,

        OffsetDateTime updatedAt,
        Integer version
) {
    /**
     * Requires id, locationId, updatedAt and a non-blank serialNo, status and condition. barcode,
     * notes and clientRef are not checked.
     */
    public void validate() {
        if (id == null) {
            throw new IllegalStateException("ProductUnitSyncData.id must not be null");
        }
        if (serialNo == null || serialNo.isBlank()) {
            throw new IllegalStateException("ProductUnitSyncData.serialNo must not be blank");
        }
        if (locationId == null) {
            throw new IllegalStateException("productUnitSyncData.locationId must not be null");
        }
        if (status == null || status.isBlank()) {
            throw new IllegalStateException("ProductUnitSyncData.status must not be blank");
        }
        if (condition == null || condition.isBlank()) {
            throw new IllegalStateException("ProductUnitSyncData.condition must not be blank");
        }
        if (updatedAt == null) {
            throw new IllegalStateException("ProductUnitSyncData.updatedAt must not be null");
        }
        // A null version passes. Only negative values fail, so 0 is accepted.
        if (version != null && version < 0) {
            throw new IllegalStateException("ProductUnitSyncData.version must be >= 0");
        }
    }
}
