/*
 * Server-side category snapshot sent to clients; validate() throws IllegalStateException at the
 * first missing id, blank name, missing timestamp or negative version.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;

/**
 * DTO for server→client category updates.
 */
public record CategorySyncData(
        Long id,
        ClientEntityRef clientRef,
        String name,
        Long parentId,
        OffsetDateTime updatedAt,
        int version,
        Boolean root
) {

    /**
     * Derived from parentId alone, without consulting the root component, so a record with
     * root=true and a parentId still reports false.
     */
    public boolean isRoot() {
        return parentId == null;
    }

    public void validate() {
        if (id == null) {
            throw new IllegalStateException("CategorySyncData.id must not be null");
        }
        if (name == null || name.isBlank()) {
            throw new IllegalStateException("CategorySyncData.name must not be blank");
        }
        if (updatedAt == null) {
            throw new IllegalStateException("CategorySyncData.updatedAt must not be null");
        }
        if (version < 0) {
            throw new IllegalStateException("CategorySyncData.version must be >= 0");
        }
    }
}
