package at.ralrimex.core.models;

import at.ralrimex.core.sync.util.SyncScope;

import java.time.OffsetDateTime;

/**
 * Holds the last-sync timestamp for one scope.
 *
 * @param scope      {@link SyncScope} key.
 * @param lastSyncAt Timestamp of the last sync.
 */

public record SyncCursorState(SyncScope scope, OffsetDateTime lastSyncAt) {
}
