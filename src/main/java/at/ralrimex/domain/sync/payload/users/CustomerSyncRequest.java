package at.ralrimex.domain.sync.payload.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Wire format of the customers sync request sent by the client.
 *
 * @param lastSyncAt timestamp of the client's previous sync.
 * @param mutations  local mutations to submit; may be {@code null}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CustomerSyncRequest(
        OffsetDateTime lastSyncAt,
        List<CustomerSyncMutation> mutations
) {
    /**
     * A missing list reads as an empty immutable List.of(), so callers can iterate without a null
     * check. A list that is present is returned as is.
     */
    public List<CustomerSyncMutation> safeMutations() {
        return mutations == null ? List.of() : mutations;
    }
}
