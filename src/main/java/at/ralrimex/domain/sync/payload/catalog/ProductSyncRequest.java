/*
 * Client upload for product sync, carrying product mutations and unit mutations as separate lists.
 * The safe accessors return empty immutable lists when either list is missing, and unknown JSON
 * properties are ignored on read.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncMutation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ProductSyncRequest(
        OffsetDateTime lastSyncAt,
        List<ProductSyncMutation> clientChanges,
        List<ProductUnitSyncMutation> unitChanges
) {
    public List<ProductSyncMutation> safeProductMutations() {
        return clientChanges == null ? List.of() : clientChanges;
    }

    public List<ProductUnitSyncMutation> safeUnitMutations() {
        return unitChanges == null ? List.of() : unitChanges;
    }
}
