/*
 * Request body for order sync: the client's last sync time plus separate lists of order-level and
 * line-level mutations. Jackson ignores unknown JSON fields when reading it.
 */
package at.ralrimex.domain.sync.payload.orders;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OrderSyncRequest(
        OffsetDateTime lastSyncAt,
        List<OrderSyncMutation> orderChanges,
        List<OrderLineSyncMutation> lineChanges
) {
    /**
     * Each accessor returns an immutable empty list for a null field.
     */
    public List<OrderSyncMutation> safeOrderMutations() {
        return orderChanges == null ? List.of() : orderChanges;
    }

    public List<OrderLineSyncMutation> safeLineMutations() {
        return lineChanges == null ? List.of() : lineChanges;
    }
}
