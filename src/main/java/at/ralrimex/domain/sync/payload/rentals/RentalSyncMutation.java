/*
 * Carries one client-submitted change to a rental header, optionally with embedded line mutations,
 * and checks its wire shape before it is applied. validateIntent first requires the correlation
 * ref, operation and intent time, enforces that id is present exactly when the operation is not
 * CREATE, then dispatches to one per-operation check. CREATE also validates every embedded line
 * through RentalLineSyncMutation.validate. Each check stops at the first broken rule, throwing
 * NullPointerException for the three always-required fields and IllegalStateException otherwise.
 */
package at.ralrimex.domain.sync.payload.rentals;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.rentals.enums.RentalStatus;
import at.ralrimex.domain.sync.kernel.SyncOperation;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

/**
 * One delta in {@link RentalSyncRequest#rentalChanges()}.
 *
 * <p>{@link #notes()} is a patch: {@code null} = leave unchanged, non-null = replace.
 */
public record RentalSyncMutation(
        //Correlation (always)
        ClientEntityRef clientEntityRef,

        //Identity (server; required for UPDATE/DELETE)
        Long id,

        //Intent
        SyncOperation operation,

        //Required on CREATE
        Long customerId,
        Long createdBy,

        RentalStatus status,//CREATE: null or ACTIVE
        OffsetDateTime checkoutDate,
        OffsetDateTime dueDate,
        OffsetDateTime returnDate,//required with status=RETURNED

        //Header patch
        String notes,//null=unchanged, non-null=replace

        //Embedded lines; CREATE requires at least one
        List<RentalLineSyncMutation> lines,

        //Client's last-seen parent rental version. Required for UPDATE/DELETE
        Integer expectedRentalVersion,

        //LWW resolution input: this mutation's intent time
        OffsetDateTime updatedAt
) {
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
     * validateCreate relies on this so that a null lines list counts as empty and is rejected with
     * the intended message instead of failing on a null dereference.
     */
    public List<RentalLineSyncMutation> safeLines() {
        return lines == null ? List.of() : lines;
    }

    /**
     * Validates the wire shape of the submitted intent.
     */
    public void validateIntent() {
        Objects.requireNonNull(clientEntityRef, "clientEntityRef required");
        Objects.requireNonNull(operation, "operation required");
        Objects.requireNonNull(updatedAt, "updatedAt required");

        if (isCreate() && id != null) {
            throw new IllegalStateException("CREATE must not contain id");
        }

        // Together with the check above, id must be null for CREATE and non-null for UPDATE and
        // DELETE.
        if (!isCreate() && id == null) {
            throw new IllegalStateException("UPDATE/DELETE require id");
        }

        switch (operation) {
            case CREATE -> validateCreate();
            case UPDATE -> validateUpdate();
            case DELETE -> validateDelete();
            // Operations other than these three pass with only the common checks above.
            default -> {
                //no-op
            }
        }
    }

    private void validateCreate() {
        if (customerId == null) {
            throw new IllegalStateException("customerId required");
        }
        if (createdBy == null) {
            throw new IllegalStateException("createdBy required");
        }
        if (checkoutDate == null || dueDate == null) {
            throw new IllegalStateException("checkoutDate and dueDate required");
        }
        // Equal checkout and due dates pass; only a due date strictly before checkout is rejected.
        if (dueDate.isBefore(checkoutDate)) {
            throw new IllegalStateException("dueDate must be >= checkoutDate");
        }
        if (safeLines().isEmpty()) {
            throw new IllegalStateException("CREATE must embed at least one line");
        }
        if (status != null && status != RentalStatus.ACTIVE) {
            throw new IllegalStateException("CREATE status must be null or ACTIVE");
        }
        // Runs after the header checks, so a header error is reported before any line error; each
        // line's validate also demands exactly one parent reference.
        safeLines().forEach(RentalLineSyncMutation::validate);
    }

    private void validateUpdate() {
        if (expectedRentalVersion == null) {
            throw new IllegalStateException("UPDATE requires expectedRentalVersion");
        }
        // Only notes or dueDate count as a header patch; an UPDATE carrying just checkoutDate or
        // returnDate with no status is rejected.
        boolean hasHeaderPatch = notes != null || dueDate != null;
        boolean hasLifecycle = status != null;//null = no change (CANCELLED uses DELETE)
        if (!hasHeaderPatch && !hasLifecycle) {
            throw new IllegalStateException("UPDATE requires lifecycle change or header patch");
        }
        // CANCELLED satisfies the lifecycle check above but is refused here, so cancellation must
        // arrive as DELETE.
        if (status == RentalStatus.CANCELLED) {
            throw new IllegalStateException("Use DELETE for cancellation");
        }
        // returnDate is demanded only alongside RETURNED and is not checked for any other status.
        if (status == RentalStatus.RETURNED && returnDate == null) {
            throw new IllegalStateException("RETURNED requires returnDate");
        }
    }

    private void validateDelete() {
        if (expectedRentalVersion == null) {
            throw new IllegalStateException("DELETE requires expectedRentalVersion");
        }
        // Notes, dates and lines are not inspected on DELETE; status is the only field refused.
        if (status != null) {
            throw new IllegalStateException("DELETE must not carry status");
        }
    }
}
