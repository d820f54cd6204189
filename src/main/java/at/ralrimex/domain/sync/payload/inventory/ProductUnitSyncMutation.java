/*
 * Client-sent create, update or delete of a product unit. The unit and its product may each be
 * referenced by server id or by client reference. The predicates classify the operation and which
 * product reference is set. delete() builds a ready-made removal, and validate() enforces the
 * shape rules for each operation.
 */
package at.ralrimex.domain.sync.payload.inventory;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;

public record ProductUnitSyncMutation(
        ClientEntityRef clientEntityRef,

        Long id,

        Long productId,
        ClientEntityRef productClientRef,

        SyncOperation operation,

        String serialNo,
        String barcode,

        String status,
        String condition,
        String notes,

        OffsetDateTime updatedAt,
        Integer version
) {

    /**
     * These are identity comparisons, so a null operation makes all three false and validate()
     * then treats it like a non-create.
     */
    public boolean isCreate() {
        return operation == SyncOperation.CREATE;
    }

    public boolean isUpdate() {
        return operation == SyncOperation.UPDATE;
    }

    public boolean isDelete() {
        return operation == SyncOperation.DELETE;
    }

    /**
     * Checks presence only. validate() requires exactly one of productId and productClientRef.
     */
    public boolean hasServerProduct() {
        return productId != null;
    }

    public boolean hasClientProductRef() {
        return productClientRef != null;
    }

    /**
     * Builds a DELETE with no product client ref and no serial, barcode, status or condition, and
     * sets notes to "deleted unit". A null updatedAt falls back to the current time, and the int
     * version is boxed, so it is never null.
     */
    public static ProductUnitSyncMutation delete(
            ClientEntityRef clientRef,
            Long serverId,
            Long productServerId,
            OffsetDateTime updatedAt,
            int version
    ) {
        // productServerId is not checked here. The result always has a null productClientRef, so
        // validate() fails when productServerId is null.
        if (clientRef == null) {
            throw new IllegalStateException("DELETE ProductUnit requires clientRef");
        }
        if (serverId == null) {
            throw new IllegalStateException("DELETE ProductUnit requires serverId");
        }

        return new ProductUnitSyncMutation(
                clientRef,
                serverId,
                productServerId,
                null,
                SyncOperation.DELETE,
                null,
                null,
                null,
                null,
                "deleted unit",
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version
        );
    }

    public void validate() {
        if (clientEntityRef == null) {
            throw new IllegalStateException("clientEntityRef must be present");
        }

        // CREATE carries no server id. Every other operation, including a null one, must carry it.
        if (isCreate() && id != null) {
            throw new IllegalStateException("CREATE mutation must not have serverId");
        }

        if (!isCreate() && id == null) {
            throw new IllegalStateException("UPDATE/DELETE mutation requires serverId");
        }

        // Equal booleans cover both bad cases: neither reference set (false == false) and both set
        // (true == true).
        if (hasServerProduct() == hasClientProductRef()) {
            throw new IllegalStateException("Exactly one of productId or productClientRef must be provided");
        }

        // Deletes may omit the serial number, which is why delete() can pass null.
        if (!isDelete() && (serialNo == null || serialNo.isBlank())) {
            throw new IllegalStateException("Product unit serialNo must not be blank");
        }

        if (version != null && version < 0) {
            throw new IllegalStateException("version must be >= 0");
        }

        if (updatedAt == null) {
            throw new IllegalStateException("updatedAt must not be null");
        }
    }
}
