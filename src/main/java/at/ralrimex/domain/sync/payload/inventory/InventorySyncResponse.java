/*
 * Response body for inventory sync, carrying the server time, balance snapshots, ledger entries,
 * acks and conflicts. Jackson ignores unknown properties when reading it. Each safe accessor swaps
 * a null list for an empty immutable one, so readers can iterate without null checks.
 */
package at.ralrimex.domain.sync.payload.inventory;

import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record InventorySyncResponse(
        OffsetDateTime serverTime,
        List<InventoryBalanceSyncData> balances,
        List<InventoryTxnSyncData> ledger,
        List<SyncAck> acks,
        List<SyncConflict> conflicts
) {
    /**
     * List.of() is immutable, so callers must not add to the returned list when the field was
     * null.
     */
    public List<InventoryBalanceSyncData> safeBalances() { return balances == null ? List.of() : balances; }
    public List<InventoryTxnSyncData> safeLedger() { return ledger == null ? List.of() : ledger; }
    public List<SyncAck> safeAcks() { return acks == null ? List.of() : acks; }
    public List<SyncConflict> safeConflicts() { return conflicts == null ? List.of() : conflicts; }
}
