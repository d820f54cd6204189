/*
 * Client's request to create, update or delete one product, where id holds the server id.
 * validate() applies the same operation rules as category mutations and also requires updatedAt; a
 * null version is allowed, and only a negative version fails. The delete factory builds a record
 * that passes these checks with every descriptive field left empty.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;

/**
 * DTO for client→server product mutations.
 */
public record ProductSyncMutation(
        ClientEntityRef clientEntityRef,
        Long id,
        SyncOperation operation,
        String name,
        String description,
        Long categoryId,
        String categoryName,
        String status,
        boolean serialized,
        String barcode,
        OffsetDateTime updatedAt,
        Integer version
) {

    public boolean isCreate() { return operation == SyncOperation.CREATE; }
    public boolean isUpdate() { return operation == SyncOperation.UPDATE; }
    public boolean isDelete() { return operation == SyncOperation.DELETE; }

    // Convenience factory for deletes
    public static ProductSyncMutation delete(ClientEntityRef ref, Long serverId, OffsetDateTime updatedAt, int version) {
        // A null serverId fails at construction with the same message validate() would give later.
        if (serverId == null) throw new IllegalStateException("DELETE mutation requires serverId");
        // A null updatedAt is replaced by the current time, so the result satisfies validate()'s
        // timestamp check. serialized is set to false because a primitive boolean cannot be null.
        return new ProductSyncMutation(
                ref,
                serverId,
                SyncOperation.DELETE,
                null,   // name
                null,   // description
                null,   // categoryId
                null,   // categoryName
                null,   // status
                false,  // serialized
                null,   // barcode
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version
        );
    }

    public void validate() {
        if (clientEntityRef == null) {
            throw new IllegalStateException("clientEntityRef must be present");
        }
        // The messages call it serverId but check the id component: a CREATE with id 5 fails, and
        // so does an UPDATE or DELETE with a null id.
        if (isCreate() && id != null) {
            throw new IllegalStateException("CREATE mutation must not have serverId");
        }
        if (!isCreate() && id == null) {
            throw new IllegalStateException("UPDATE/DELETE mutation requires serverId");
        }
        if (!isDelete() && (name == null || name.isBlank())) {
            throw new IllegalStateException("Product name must not be blank");
        }
        if (updatedAt == null) {
            throw new IllegalStateException("updatedAt must be present");
        }
        if (version != null && version < 0) {
            throw new IllegalStateException("version must be >= 0");
        }
    }
}
