/*
 * Client upload of category mutations since lastSyncAt; safeMutations() returns an empty immutable
 * list when the list is absent, so callers can iterate without a null check.
 */
package at.ralrimex.domain.sync.payload.catalog;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Upload payload for category sync.
 */
public record CategorySyncRequest(
        OffsetDateTime lastSyncAt,
        List<CategorySyncMutation> mutations
) {

    public List<CategorySyncMutation> safeMutations() {
        return mutations == null ? List.of() : mutations;
    }
}
