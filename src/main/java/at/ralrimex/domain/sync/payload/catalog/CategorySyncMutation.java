/*
 * Client's request to create, update or delete one category, with the parent given either as a
 * server id or a client reference. validate() enforces how operation and serverId pair up: CREATE
 * must arrive without a serverId because the server assigns it, while UPDATE and DELETE must name
 * their target.
 */
package at.ralrimex.domain.sync.payload.catalog;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;

/**
 * DTO for client→server category mutations.
 */
public record CategorySyncMutation(
        ClientEntityRef clientEntityRef,
        Long serverId,
        ClientEntityRef parentClientRef,
        Long parentId,
        SyncOperation operation,
        String name,
        Integer version
) {

    public boolean isCreate() { return operation == SyncOperation.CREATE; }
    public boolean isUpdate() { return operation == SyncOperation.UPDATE; }
    public boolean isDelete() { return operation == SyncOperation.DELETE; }

    public void validate() {
        if (clientEntityRef == null) {
            throw new IllegalStateException("clientEntityRef must be present");
        }
        if (isCreate() && serverId != null) {
            throw new IllegalStateException("CREATE mutation must not have serverId");
        }
        if (!isCreate() && serverId == null) {
            throw new IllegalStateException("UPDATE/DELETE mutation requires serverId");
        }
        // DELETE may omit the name. A null operation counts as neither create nor delete, so it
        // needs both a serverId and a name.
        if (!isDelete() && (name == null || name.isBlank())) {
            throw new IllegalStateException("Category name must not be blank");
        }
        if (parentId == null && parentClientRef == null && isCreate()) {
            // root category – valid
            return;
        }
    }
}
