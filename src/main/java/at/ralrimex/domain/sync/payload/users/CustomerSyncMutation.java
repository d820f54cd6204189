package at.ralrimex.domain.sync.payload.users;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;

/**
 * A single client-originated mutation sent to the server during sync.
 *
 * <p>Rules checked by {@link #validate()}:
 * <ul>
 *   <li>{@code clientEntityRef} must always be present.</li>
 *   <li>CREATE: {@code serverId == null}.</li>
 *   <li>UPDATE / DELETE: {@code serverId} must be non-null.</li>
 *   <li>All but DELETE: first and last name must not be blank.</li>
 * </ul>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CustomerSyncMutation(
        ClientEntityRef clientEntityRef,
        Long serverId,
        SyncOperation operation,
        String firstName,
        String lastName,
        String email,
        String phone,
        String address,
        String city,
        String zip,
        String note,
        String status,
        OffsetDateTime updatedAt,
        Integer version
) {

    /**
     * A null operation makes all three of these false.
     */
    public boolean isCreate() { return operation == SyncOperation.CREATE; }
    public boolean isUpdate() { return operation == SyncOperation.UPDATE; }
    public boolean isDelete() { return operation == SyncOperation.DELETE; }

    /**
     * Validates this mutation's invariants.
     */
    public void validate() {
        // Checked before the operation rules, so a missing ref is reported first.
        if (clientEntityRef == null) {
            throw new IllegalStateException("clientEntityRef must be present");
        }
        if (isCreate() && serverId != null) {
            throw new IllegalStateException("CREATE mutation must not have serverId");
        }
        // Because isCreate() is false when operation is null, a mutation with no operation also
        // needs serverId and is checked like an UPDATE.
        if (!isCreate() && serverId == null) {
            throw new IllegalStateException("UPDATE/DELETE mutation requires serverId");
        }
        // DELETE skips the name checks, so a delete only needs clientEntityRef and serverId.
        if (!isDelete()) {
            if (firstName == null || firstName.isBlank()) {
                throw new IllegalStateException("Customer firstName must not be blank");
            }
            if (lastName == null || lastName.isBlank()) {
                throw new IllegalStateException("Customer lastName must not be blank");
            }
        }
    }
}
