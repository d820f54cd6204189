/*
 * Client-sent create, update or delete of an order header, where a create embeds its initial
 * lines. validateIntent() checks the fields every operation needs and the id rule, then hands off
 * to one per-operation check. The create check also validates each embedded line. Updates and
 * deletes must carry expectedOrderVersion.
 */
package at.ralrimex.domain.sync.payload.orders;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

public record OrderSyncMutation(
        ClientEntityRef clientEntityRef,
        Long id,
        SyncOperation operation,

        Long customerId,
        Long createdBy,

        String title,
        String externalReference,

        OffsetDateTime expectedPickupAt,
        String status,
        String notes,

        Long assignedDeviceId,
        Long assignedLocationId,
        List<OrderLineSyncMutation> lines,

        Integer expectedOrderVersion,
        OffsetDateTime updatedAt
) {

    /**
     * These are identity comparisons. validateIntent() rejects a null operation before its switch
     * relies on them.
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

    public List<OrderLineSyncMutation> safeLines() {
        return lines == null ? List.of() : lines;
    }

    // =========================================================
    // Validation
    // =========================================================

    public void validateIntent() {
        Objects.requireNonNull(clientEntityRef, "clientEntityRef required");
        Objects.requireNonNull(operation, "operation required");
        Objects.requireNonNull(updatedAt, "updatedAt required");

        // CREATE carries no server id, and UPDATE and DELETE must carry one.
        if (isCreate() && id != null) {
            throw new IllegalStateException("CREATE must not contain id");
        }
        if (!isCreate() && id == null) {
            throw new IllegalStateException("UPDATE/DELETE require id");
        }

        switch (operation) {
            case CREATE -> validateCreate();
            case UPDATE -> validateUpdate();
            case DELETE -> validateDelete();
        }
    }

    // -------------------------
    // CREATE
    // -------------------------

    private void validateCreate() {
        // Only CREATE requires createdBy. The update check ignores it.
        if (createdBy == null) {
            throw new IllegalStateException("createdBy required");
        }

        // Customer optional → nicht prüfen

        // At least one line
        if (safeLines().isEmpty()) {
            throw new IllegalStateException(
                    "CREATE must embed at least one line"
            );
        }

        // At most one assignment target may be set. Both null is allowed.
        if (assignedDeviceId != null && assignedLocationId != null) {
            throw new IllegalStateException("Order cannot be assigned to both device and location");
        }

        // Each embedded line must pass OrderLineSyncMutation.validate(), so it needs its own order
        // reference. For CREATE it also needs a product and a quantity. The first failing line
        // stops the loop.
        safeLines().forEach(OrderLineSyncMutation::validate);
    }

    // -------------------------
    // UPDATE
    // -------------------------

    private void validateUpdate() {
        if (expectedOrderVersion == null) {
            throw new IllegalStateException("UPDATE requires expectedOrderVersion");
        }

        // lines and createdBy are not counted, so an update must change some header field.
        boolean hasHeaderPatch =
                customerId != null ||
                        title != null ||
                        externalReference != null ||
                        expectedPickupAt != null ||
                        status != null ||
                        notes != null ||
                        assignedDeviceId != null ||
                        assignedLocationId != null;

        if (!hasHeaderPatch) {
            throw new IllegalStateException(
                    "UPDATE requires at least one changed field"
            );
        }

        // The CANCELLED status is reserved for DELETE.
        if ("CANCELLED".equals(status)) {
            throw new IllegalStateException("Use DELETE for cancellation");
        }

        // This is the same single-target rule as on create, applied only to the fields this update
        // sends.
        if (assignedDeviceId != null && assignedLocationId != null) {
            throw new IllegalStateException("Order cannot be assigned to both device and location");
        }
    }

    // -------------------------
    // DELETE
    // -------------------------

    private void validateDelete() {
        if (expectedOrderVersion == null) {
            throw new IllegalStateException("DELETE requires expectedOrderVersion");
        }

        // An order delete may carry no status at all, not even CANCELLED. A line delete may carry
        // CANCELLED.
        if (status != null) {
            throw new IllegalStateException("DELETE must not carry status");
        }
    }
}
