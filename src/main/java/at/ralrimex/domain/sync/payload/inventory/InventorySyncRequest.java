/*
 * Request body for inventory sync: the client's last sync time plus its ledger transaction
 * mutations. Jackson ignores unknown JSON fields when reading it.
 */
package at.ralrimex.domain.sync.payload.inventory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record InventorySyncRequest(
        OffsetDateTime lastSyncAt,
        List<InventoryTxnSyncMutation> txnChanges
) {
    /**
     * Returns an immutable empty list when the field is null, so callers can loop without a null
     * check.
     */
    public List<InventoryTxnSyncMutation> safeTxnChanges() {
        return txnChanges == null ? List.of() : txnChanges;
    }
}
