/*
 * Client-sent create, update or cancel of an order line, tied to its order by server id or by
 * client reference. expectedOrderVersion carries the order version for a compare-and-set check.
 * validate() checks the shared fields and then dispatches to a per-operation check. cancel()
 * builds a DELETE that passes validateDelete().
 */
package at.ralrimex.domain.sync.payload.orders;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;
import java.util.Objects;

public record OrderLineSyncMutation(
        ClientEntityRef clientEntityRef,
        Long id,

        Long orderServerId,
        ClientEntityRef orderClientRef,

        SyncOperation operation,

        // CAS
        Integer expectedOrderVersion,

        // CREATE / UPDATE fields
        Long productId,
        Long productUnitId,
        Integer requiredQuantity,
        Integer preparedQuantity,
        String status,
        String notes,

        OffsetDateTime updatedAt,
        Integer version
) {
    /**
     * Needs ref, line id, order id and expected order version, and may leave version null. A null
     * updatedAt becomes the current time. Status is set to CANCELLED and every other patch field
     * is left null, which is exactly what validateDelete() allows.
     */
    public static OrderLineSyncMutation cancel(
            ClientEntityRef ref,
            Long lineServerId,
            Long orderServerId,
            Integer expectedOrderVersion,
            OffsetDateTime updatedAt,
            Integer version
    ) {
        // Objects.requireNonNull throws NullPointerException with the given name as its message.
        Objects.requireNonNull(ref, "ref");
        Objects.requireNonNull(lineServerId, "lineServerId");
        Objects.requireNonNull(orderServerId, "orderServerId");
        Objects.requireNonNull(expectedOrderVersion, "expectedOrderVersion");

        return new OrderLineSyncMutation(
                ref,
                lineServerId,
                orderServerId,
                null,
                SyncOperation.DELETE,
                expectedOrderVersion,
                null,
                null,
                null,
                null,
                "CANCELLED",
                null,
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version
        );
    }

    /**
     * Throws NullPointerException for a missing ref, operation or updatedAt, and
     * IllegalStateException for rule violations.
     */
    public void validate() {
        Objects.requireNonNull(clientEntityRef, "clientEntityRef");
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(updatedAt, "updatedAt");

        boolean hasOrderServerId = orderServerId != null;
        boolean hasOrderClientRef = orderClientRef != null;

        // Rejects only when both references are missing. Unlike the product reference in
        // ProductUnitSyncMutation, both may be set together.
        if (!hasOrderServerId && !hasOrderClientRef) {
            throw new IllegalStateException(
                    "At least one of orderServerId or orderClientRef must be present"
            );
        }

        switch (operation) {
            case CREATE -> validateCreate();
            case UPDATE -> validateUpdate();
            case DELETE -> validateDelete();
        }
    }

    /**
     * A new line has no server id and needs a product and a required quantity of at least 1.
     */
    private void validateCreate() {
        if (id != null) {
            throw new IllegalStateException("CREATE must not include line id");
        }
        if (productId == null) {
            throw new IllegalStateException("CREATE requires productId");
        }
        if (requiredQuantity == null || requiredQuantity < 1) {
            throw new IllegalStateException("CREATE requires requiredQuantity >= 1");
        }
        // A line bound to one unit stands for a single item. For example, a unit id with
        // requiredQuantity 2 fails. The unboxing is safe because the null case was rejected above.
        if (productUnitId != null && requiredQuantity != 1) {
            throw new IllegalStateException("Serialized order line must have requiredQuantity = 1");
        }
        // Adding to an order known by server id needs the expected order version. A line whose
        // order has only a client ref may omit it.
        if (orderServerId != null && expectedOrderVersion == null) {
            throw new IllegalStateException(
                    "CREATE into existing order requires expectedOrderVersion"
            );
        }
    }

    /**
     * An update names an existing line and the expected order version, and it must change at least
     * one field. Null fields count as unchanged.
     */
    private void validateUpdate() {
        if (id == null) {
            throw new IllegalStateException("UPDATE requires line id");
        }
        if (expectedOrderVersion == null) {
            throw new IllegalStateException("UPDATE requires expectedOrderVersion");
        }
        // productId is not counted as a change, so an update that sets only productId is rejected.
        boolean hasPatch =
                productUnitId != null ||
                        requiredQuantity != null ||
                        preparedQuantity != null ||
                        status != null ||
                        notes != null;

        if (!hasPatch) {
            throw new IllegalStateException("UPDATE requires at least one changed field");
        }

        // Bounds are checked only for the quantities that are sent.
        if (requiredQuantity != null && requiredQuantity < 1) {
            throw new IllegalStateException("requiredQuantity must be >= 1");
        }

        if (preparedQuantity != null && preparedQuantity < 0) {
            throw new IllegalStateException("preparedQuantity must be >= 0");
        }

        // The cross-check runs only when both quantities are sent. Required 3 with prepared 4
        // fails. Prepared 4 sent alone is not compared with any stored value.
        if (requiredQuantity != null && preparedQuantity != null &&
                preparedQuantity > requiredQuantity) {
            throw new IllegalStateException(
                    "preparedQuantity must be <= requiredQuantity"
            );
        }

        // Cancellation goes through DELETE, which cancel() builds.
        if ("CANCELLED".equals(status)) {
            throw new IllegalStateException("Use DELETE for cancellation");
        }
    }

    /**
     * A delete needs the line id and the expected order version, and it may carry no patch field
     * other than status.
     */
    private void validateDelete() {
        if (id == null) {
            throw new IllegalStateException("DELETE requires line id");
        }
        if (expectedOrderVersion == null) {
            throw new IllegalStateException("DELETE requires expectedOrderVersion");
        }

        // enforce no patch fields (status may carry CANCELLED)
        if (productId != null ||
                productUnitId != null ||
                requiredQuantity != null ||
                preparedQuantity != null ||
                notes != null) {
            throw new IllegalStateException("DELETE must not include patch fields");
        }
    }
}
