/*
 * Server reply to a category sync, pairing changed categories with per-mutation acks and
 * conflicts. Each safe accessor substitutes an empty immutable list for a null component, so
 * callers need no null check on any of the three lists.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Standard response for category sync, using the sync kernel's acks and conflicts.
 */
public record CategorySyncResponse(
        OffsetDateTime serverTime,
        List<CategorySyncData> categories,
        List<SyncAck> acks,
        List<SyncConflict> conflicts
) {
    public List<CategorySyncData> safeCategories() { return categories == null ? List.of() : categories; }
    public List<SyncAck> safeAcks() { return acks == null ? List.of() : acks; }
    public List<SyncConflict> safeConflicts() { return conflicts == null ? List.of() : conflicts; }
}
