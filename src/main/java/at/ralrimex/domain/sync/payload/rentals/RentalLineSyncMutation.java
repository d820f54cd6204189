package at.ralrimex.domain.sync.payload.rentals;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.rentals.enums.RentalLineStatus;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * One line delta, sent in {@link RentalSyncRequest#lineChanges()} or embedded in
 * {@link RentalSyncMutation#lines()}. Exactly one of {@link #rentalServerId} or
 * {@link #rentalClientRef} identifies the parent rental.
 *
 * <p>{@link #clientEntityRef} is required for every operation. {@link #id} is required for UPDATE
 * and DELETE.
 *
 * <p>Semantics by operation:
 * <ul>
 *   <li>CREATE: adds a line; {@link #id} absent. {@link #productId}, {@link #quantity} required;
 *       {@link #expectedRentalVersion} required only if {@link #rentalServerId} is set. Status must be
 *       null or ACTIVE; return fields absent.</li>
 *   <li>UPDATE: patch of a known line ({@link #quantity}, {@link #lineDueDate}, {@link #productUnitId},
 *       {@link #status}) — {@link #id} and {@link #expectedRentalVersion} required.</li>
 *   <li>Incremental return: UPDATE carrying {@link #returnQuantity} (≥1) and {@link #returnedAt}.
 *       Not combinable with a {@link #quantity} change in the same mutation.</li>
 *   <li>LOST: UPDATE with {@link #status}=LOST; not combined with {@link #returnQuantity} in the same
 *       mutation.</li>
 *   <li>DELETE: cancellation of a line; {@link #id} and {@link #expectedRentalVersion} required,
 *       patch and return fields absent. UPDATE with status=CANCELLED is rejected.</li>
 * </ul>
 */
public record RentalLineSyncMutation(
        //Correlation
        ClientEntityRef clientEntityRef,//always present
        Long id,//server id; required for UPDATE / DELETE

        //Parent rental identity (exactly one present)
        Long rentalServerId,
        ClientEntityRef rentalClientRef,

        //Intent
        SyncOperation operation,

        //Optimistic concurrency (parent rental) — required for UPDATE/DELETE; on CREATE only when rentalServerId is set
        Integer expectedRentalVersion,

        //Line fields (CREATE / UPDATE patch)
        Long productId,
        Long productUnitId,//non-null = serialized unit
        Integer quantity,
        OffsetDateTime lineDueDate,

        //Return
        Integer returnQuantity,//incremental return; ≥1
        OffsetDateTime returnedAt,//required when returning
        RentalLineStatus status,
        Integer quantityReturned,

        //LWW resolution input
        OffsetDateTime updatedAt,//factories default to now (intent time)
        Integer version
) {
    /**
     * Builds a DELETE that passes validateDelete(). rentalClientRef stays null, so the exactly-one
     * parent rule holds. Status is set to CANCELLED, which validateDelete() does not check. A null
     * updatedAt becomes now().
     */
    public static RentalLineSyncMutation cancel(
            ClientEntityRef ref,
            Long lineServerId,
            Long rentalServerId,
            Integer expectedRentalVersion,
            OffsetDateTime updatedAt,
            Integer version
    ) {
        // Both ids and the rental version are required because DELETE needs the line id and the
        // version guard, and this factory only targets a rental known by server id.
        Objects.requireNonNull(ref, "ref");
        Objects.requireNonNull(lineServerId, "lineServerId");
        Objects.requireNonNull(rentalServerId, "rentalServerId");
        Objects.requireNonNull(expectedRentalVersion, "expectedRentalVersion");

        return new RentalLineSyncMutation(
                ref,
                lineServerId,
                rentalServerId,
                null,
                SyncOperation.DELETE,
                expectedRentalVersion,
                null,
                null,
                null,
                null,
                null,
                null,
                RentalLineStatus.CANCELLED,
                null,
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version
        );
    }

    /**
     * Builds an incremental-return UPDATE. quantity stays null because validateUpdate() rejects
     * returnQuantity combined with a quantity change.
     */
    public static RentalLineSyncMutation returnSome(
            ClientEntityRef ref,
            Long lineServerId,
            Long rentalServerId,
            Integer expectedRentalVersion,
            int returnQuantity,
            OffsetDateTime returnedAt,
            OffsetDateTime updatedAt,
            Integer version
    ) {
        Objects.requireNonNull(ref, "ref");
        Objects.requireNonNull(lineServerId, "lineServerId");
        Objects.requireNonNull(rentalServerId, "rentalServerId");
        Objects.requireNonNull(expectedRentalVersion, "expectedRentalVersion");
        Objects.requireNonNull(returnedAt, "returnedAt");
        // Same lower bound as validateUpdate(), so this factory never yields a mutation that later
        // fails validation. For example, 0 is rejected and 1 is accepted.
        if (returnQuantity < 1) {
            throw new IllegalStateException("returnQuantity must be >= 1");
        }

        return new RentalLineSyncMutation(
                ref,
                lineServerId,
                rentalServerId,
                null,
                SyncOperation.UPDATE,
                expectedRentalVersion,
                null,
                null,
                null,
                null,
                returnQuantity,
                returnedAt,
                null,
                null,
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version
        );
    }

    /**
     * Checks wire shape only; nothing here is compared with the stored line or rental. The null
     * checks come before the switch, because switching on a null operation would throw without a
     * message.
     */
    public void validate() {
        Objects.requireNonNull(clientEntityRef, "clientEntityRef");
        Objects.requireNonNull(operation, "operation");

        // Rejects both ids present as well as both absent.
        if (hasRentalServerId() == hasRentalClientRef()) {
            throw new IllegalStateException(
                    "Exactly one of rentalServerId or rentalClientRef must be present"
            );
        }

        switch (operation) {
            case CREATE -> validateCreate();
            case UPDATE -> validateUpdate();
            case DELETE -> validateDelete();
            // Any other operation value passes with only the common checks above.
            default -> {
                //no-op
            }
        }
    }

    private void validateCreate() {
        if (id != null) {
            throw new IllegalStateException("CREATE must not include line id");
        }
        if (productId == null) {
            throw new IllegalStateException("CREATE requires productId");
        }
        if (quantity == null) {
            throw new IllegalStateException("CREATE requires quantity");
        }
        // The null check above must come first, since comparing a null Integer would fail on
        // unboxing.
        if (quantity < 1) {
            throw new IllegalStateException("quantity must be >= 1");
        }
        // A serialized unit pins quantity to 1; productUnitId 7 with quantity 2 is rejected.
        if (productUnitId != null && quantity != 1) {
            throw new IllegalStateException("Serialized line must have quantity = 1");
        }
        if (returnQuantity != null || returnedAt != null) {
            throw new IllegalStateException("CREATE must not include return fields");
        }
        //accept null or ACTIVE only
        if (status != null && status != RentalLineStatus.ACTIVE) {
            throw new IllegalStateException("CREATE status must be null or ACTIVE");
        }
        //When attaching to an existing server rental, a rental-version guard is required.
        if (hasRentalServerId() && expectedRentalVersion == null) {
            throw new IllegalStateException("CREATE into existing rental requires expectedRentalVersion");
        }
    }

    private void validateUpdate() {
        if (id == null) {
            throw new IllegalStateException("UPDATE requires line id");
        }
        if (expectedRentalVersion == null) {
            throw new IllegalStateException("UPDATE requires expectedRentalVersion");
        }
        // Either return field alone counts as a return intent, so a half-filled return is rejected
        // below rather than silently ignored.
        boolean isReturnIntent = returnQuantity != null || returnedAt != null;
        boolean isFieldPatch = quantity != null || lineDueDate != null || productUnitId != null;
        // A status by itself counts as a change.
        boolean isStatusIntent = status != null;

        if (!isReturnIntent && !isFieldPatch && !isStatusIntent) {
            throw new IllegalStateException(
                    "UPDATE requires at least one change (quantity, lineDueDate, return*, status)"
            );
        }
        //Return intent needs both fields and is never combined with a quantity change.
        if (isReturnIntent) {
            if (returnQuantity == null || returnQuantity < 1) {
                throw new IllegalStateException("returnQuantity must be >= 1");
            }
            if (returnedAt == null) {
                throw new IllegalStateException("returnedAt must be present when returning");
            }
            //Quantity change and return are mutually exclusive in one mutation.
            if (quantity != null) {
                throw new IllegalStateException(
                        "Do not combine returnQuantity with quantity change in one mutation"
                );
            }
        }
        // The serialized-unit rule is only checked when quantity is sent; patching productUnitId
        // alone is not checked against the stored quantity.
        if (quantity != null) {
            if (quantity < 1) {
                throw new IllegalStateException("quantity must be >= 1");
            }
            if (productUnitId != null && quantity != 1) {
                throw new IllegalStateException("Serialized line must have quantity = 1");
            }
        }
        //LOST is not combinable with a return count in one mutation.
        if (status == RentalLineStatus.LOST && returnQuantity != null) {
            throw new IllegalStateException("Do not combine LOST with returnQuantity");
        }
        //Cancellation is expressed as DELETE.
        if (status == RentalLineStatus.CANCELLED) {
            throw new IllegalStateException("Use DELETE for cancellation, not UPDATE with status=CANCELLED");
        }
    }

    private void validateDelete() {
        if (id == null) {
            throw new IllegalStateException("DELETE requires line id");
        }
        if (expectedRentalVersion == null) {
            throw new IllegalStateException("DELETE requires expectedRentalVersion");
        }
        if (returnQuantity != null || returnedAt != null) {
            throw new IllegalStateException("DELETE must not include return fields");
        }
        // status is not checked here, so the CANCELLED set by cancel() passes.
        if (quantity != null || lineDueDate != null || productId != null || productUnitId != null) {
            throw new IllegalStateException("DELETE must not include patch fields");
        }
    }

    private boolean hasRentalClientRef() {
        return rentalClientRef != null;
    }

    private boolean hasRentalServerId() {
        return rentalServerId != null;
    }
}
