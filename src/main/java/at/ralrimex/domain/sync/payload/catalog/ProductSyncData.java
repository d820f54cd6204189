/*
 * Server-side product snapshot with its units nested inline, sent to clients during sync.
 * safeUnits() guards against a missing unit list, and validate() checks the fields a client needs
 * before storing the record, throwing IllegalStateException at the first failure.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncData;

import java.time.OffsetDateTime;
import java.util.List;

public record ProductSyncData(
        Long id,
        ClientEntityRef clientRef,
        String name,
        String description,
        Long categoryId,
        String categoryName,
        String status,
        boolean serialized,
        OffsetDateTime updatedAt,
        Integer version,
        List<ProductUnitSyncData> units
) {

    public boolean hasCategory() {
        return categoryId != null;
    }

    public boolean isSerialized() {
        return serialized;
    }

    public List<ProductUnitSyncData> safeUnits() {
        return units == null ? List.of() : units;
    }

    /**
     * Checks run in order and stop at the first failure, so a record with a null id and a blank
     * name reports only the id. Version 0 passes, while -1 or null throws.
     */
    public void validate() {
        if (id == null)
            throw new IllegalStateException("ProductSyncData.id must not be null");

        if (name == null || name.isBlank())
            throw new IllegalStateException("ProductSyncData.name must not be blank");

        if (updatedAt == null)
            throw new IllegalStateException("ProductSyncData.updatedAt must not be null");

        // a missing version is rejected as well
        if (version == null || version < 0)
            throw new IllegalStateException("ProductSyncData.version must be >= 0");
    }
}
