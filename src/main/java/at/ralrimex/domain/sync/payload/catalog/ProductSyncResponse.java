/*
 * Server reply to a product sync that bundles changed products, each carrying its units, with acks
 * and conflicts for the uploaded mutations. Unknown JSON properties are skipped on read, so a
 * client can process a reply that lacks any of the three lists.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ProductSyncResponse(
        OffsetDateTime serverTime,
        List<ProductSyncData> products,
        List<SyncAck> acks,
        List<SyncConflict> conflicts
) {
    // Safe accessors – never return null
    public List<ProductSyncData> safeProducts() {
        return products == null ? List.of() : products;
    }

    public List<SyncAck> safeAcks() {
        return acks == null ? List.of() : acks;
    }

    public List<SyncConflict> safeConflicts() {
        return conflicts == null ? List.of() : conflicts;
    }
}
