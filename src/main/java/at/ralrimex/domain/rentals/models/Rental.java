/*
 * Models an immutable rental aggregate: a customer's rental at a location, with checkout, due and
 * return dates and a list of at least one RentalLine. Every change method first requires the
 * header status to be ACTIVE. It then copies the line list, finds the target line by clientRef and
 * replaces it with the result of that line's own method. Next it recomputes the header status from
 * the line statuses and returns a new Rental through copyWith. That path always re-runs the
 * constructor, so the date ordering and non-empty line list are checked again on every change.
 */
package at.ralrimex.domain.rentals.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.rentals.enums.RentalLineStatus;
import at.ralrimex.domain.rentals.enums.RentalStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Domain model; aggregate root
 * Pure domain object without JPA dependencies
 */
public final class Rental {

    /**
     * Null for rentals built by ofCreate.
     */
    private final Long id;
    private final ClientEntityRef clientRef;
    private final LocationId locationId;
    private final Long customerId;
    private final Long createdBy;

    /**
     * Both are required. dueDate may equal checkoutDate but may not precede it.
     */
    private final OffsetDateTime checkoutDate;
    private final OffsetDateTime dueDate;
    /**
     * Null while the rental is open. When set, it may not precede checkoutDate.
     */
    private final OffsetDateTime returnDate;

    private final RentalStatus status;
    private final String notes;

    private final OffsetDateTime createdAt;
    private final OffsetDateTime updatedAt;
    /**
     * A primitive with no null case. It is copied unchanged by copyWith.
     */
    private final int version;

    /**
     * An unmodifiable copy holding at least one line; getLines exposes it directly.
     */
    private final List<RentalLine> lines;

    private Rental(
            Long id,
            ClientEntityRef clientRef,
            LocationId locationId,
            Long customerId,
            Long createdBy,
            OffsetDateTime checkoutDate,
            OffsetDateTime dueDate,
            OffsetDateTime returnDate,
            RentalStatus status,
            String notes,
            OffsetDateTime createdAt,
            OffsetDateTime updatedAt,
            int version,
            List<RentalLine> lines
    ) {
        this.id = id;
        this.clientRef = Objects.requireNonNull(clientRef, "clientRef");
        this.locationId = Objects.requireNonNull(locationId, "locationId");
        this.customerId = Objects.requireNonNull(customerId, "customerId");
        this.createdBy = Objects.requireNonNull(createdBy, "createdBy");

        this.checkoutDate = Objects.requireNonNull(checkoutDate, "checkoutDate");
        this.dueDate = Objects.requireNonNull(dueDate, "dueDate");
        // Because isBefore is strict, a due date equal to the checkout date is accepted.
        if (dueDate.isBefore(checkoutDate)) {
            throw new IllegalArgumentException("dueDate must be >= checkoutDate");
        }

        if (returnDate != null && returnDate.isBefore(checkoutDate)) {
            throw new IllegalArgumentException("returnDate must be >= checkoutDate");
        }
        this.returnDate = returnDate;

        this.status = Objects.requireNonNull(status, "status");
        this.notes = notes;

        this.createdAt = createdAt;
        // updatedAt is mandatory while createdAt may be null, which ofCreate relies on.
        this.updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        this.version = version;

        // List.copyOf throws on a null list element and detaches the result from the caller's
        // list. Emptiness is checked after copying.
        this.lines = List.copyOf(Objects.requireNonNull(lines, "lines"));
        if (this.lines.isEmpty()) {
            throw new IllegalArgumentException("Rental must contain at least one line");
        }
    }

    public static Rental ofCreate(
            ClientEntityRef clientRef,
            LocationId locationId,
            Long customerId,
            Long createdBy,
            OffsetDateTime checkoutDate,
            OffsetDateTime dueDate,
            String notes,
            List<RentalLine> lines
    ) {
        // Starts ACTIVE with no returnDate, a null createdAt, updatedAt set to now and version 0.
        // The given lines are taken as they are, without any status check.
        return new Rental(
                null,
                clientRef,
                locationId,
                customerId,
                createdBy,
                checkoutDate,
                dueDate,
                null,
                RentalStatus.ACTIVE,
                notes,
                null,
                OffsetDateTime.now(),
                0,
                lines
        );
    }

    public static Rental ofFull(
            Long id,
            ClientEntityRef clientRef,
            LocationId locationId,
            Long customerId,
            Long createdBy,
            OffsetDateTime checkoutDate,
            OffsetDateTime dueDate,
            OffsetDateTime returnDate,
            RentalStatus status,
            String notes,
            OffsetDateTime createdAt,
            OffsetDateTime updatedAt,
            int version,
            List<RentalLine> lines
    ) {
        return new Rental(
                id, clientRef, locationId,
                customerId, createdBy,
                checkoutDate, dueDate, returnDate,
                status, notes,
                createdAt, updatedAt,
                version, lines
        );
    }

    /**
     * Rental is overdue in terms of not returning all items within given timeframe
     */
    public boolean isOverdueAt(OffsetDateTime now) {
        // Uses only the header dueDate, not any line due date. At exactly dueDate the result is
        // false, and any non-ACTIVE rental is never overdue.
        return status == RentalStatus.ACTIVE && now.isAfter(dueDate);
    }

    public boolean hasActiveLines() {
        return lines.stream().anyMatch(l -> l.getStatus() == RentalLineStatus.ACTIVE);
    }

    /**
     * The exact complement of hasActiveLines, since both test for ACTIVE lines.
     */
    public boolean allLinesTerminal() {
        return lines.stream().noneMatch(l -> l.getStatus() == RentalLineStatus.ACTIVE);
    }

    public Rental updateNotes(String newNotes) {
        requireActiveRental();
        return copyWith(dueDate, returnDate, status, newNotes, lines);
    }

    /**
     * The only bound is checkoutDate, so an earlier date than the current dueDate is accepted too.
     */
    public Rental extendRentalDueDate(OffsetDateTime newDueDate) {
        requireActiveRental();
        Objects.requireNonNull(newDueDate, "newDueDate");
        if (newDueDate.isBefore(checkoutDate)) throw new IllegalArgumentException("dueDate must be >= checkoutDate");
        return copyWith(newDueDate, returnDate, status, notes, lines);
    }

    public Rental addLine(RentalLine newLine) {
        requireActiveRental();
        Objects.requireNonNull(newLine, "newLine");

        // Uniqueness is by clientRef equality. The header status is left as it is, because the
        // rental is still ACTIVE.
        boolean duplicate = lines.stream().anyMatch(l -> l.getClientRef().equals(newLine.getClientRef()));
        if (duplicate) throw new IllegalArgumentException("Duplicate line clientRef: " + newLine.getClientRef().value());

        List<RentalLine> next = new ArrayList<>(lines);
        next.add(newLine);
        return copyWith(dueDate, returnDate, status, notes, next);
    }

    /**
     * If the line update leaves no ACTIVE line, the rental is treated as fully returned.
     */
    public Rental updateLineQuantity(ClientEntityRef lineRef, int newQuantity) {
        requireActiveRental();
        Objects.requireNonNull(lineRef, "lineRef");

        List<RentalLine> next = new ArrayList<>(lines);
        // Throws IllegalStateException when no line has this clientRef.
        int idx = indexOfLine(lineRef, next);

        RentalLine updated = next.get(idx).updateQuantity(newQuantity);
        next.set(idx, updated);

        boolean nowAllTerminal = next.stream().noneMatch(l -> l.getStatus() == RentalLineStatus.ACTIVE);
        RentalStatus nextStatus = nowAllTerminal ? RentalStatus.RETURNED : RentalStatus.ACTIVE;
        // Here returnDate comes from the clock, whereas returnLine uses the caller's returnedAt.
        OffsetDateTime nextReturnDate = nowAllTerminal ? OffsetDateTime.now() : returnDate;

        return copyWith(dueDate, nextReturnDate, nextStatus, notes, next);
    }

    /**
     * Only the one line changes; the header dueDate and status stay as they are.
     */
    public Rental extendLineDueDate(ClientEntityRef lineRef, OffsetDateTime newLineDueDate) {
        requireActiveRental();
        Objects.requireNonNull(lineRef, "lineRef");

        List<RentalLine> next = new ArrayList<>(lines);
        int idx = indexOfLine(lineRef, next);

        RentalLine updated = next.get(idx).extendDueDate(newLineDueDate);
        next.set(idx, updated);

        return copyWith(dueDate, returnDate, status, notes, next);
    }

    /**
     * Return quantity from one RentalLine and updates rental status accordingly.
     */
    public Rental returnLine(ClientEntityRef lineRef, int returnQty, OffsetDateTime returnedAt) {
        requireActiveRental();
        Objects.requireNonNull(lineRef, "lineRef");
        Objects.requireNonNull(returnedAt, "returnedAt");

        List<RentalLine> next = new ArrayList<>(lines);
        int idx = indexOfLine(lineRef, next);

        RentalLine updated = next.get(idx).returnSome(returnQty, returnedAt);
        next.set(idx, updated);

        // For example, with two lines where only the returned one is no longer ACTIVE, the rental
        // stays ACTIVE with a null returnDate. Once neither line is ACTIVE, it becomes RETURNED
        // with returnedAt.
        boolean nowAllTerminal = next.stream().noneMatch(l -> l.getStatus() == RentalLineStatus.ACTIVE);

        RentalStatus nextStatus = nowAllTerminal ? RentalStatus.RETURNED : RentalStatus.ACTIVE;
        // returnedAt becomes the header returnDate, so a value before checkoutDate makes the
        // constructor throw at this point.
        OffsetDateTime nextReturnDate = nowAllTerminal ? returnedAt : null;

        return copyWith(dueDate, nextReturnDate, nextStatus, notes, next);
    }

    /**
     * Cancels whole rental and all rental lines
     */
    public Rental cancel() {
        requireActiveRental();

        // Validates every line before cancelling any, so one non-ACTIVE or partly returned line
        // aborts the call before any line's cancel is invoked.
        for (RentalLine line : lines) {
            if (line.getStatus() != RentalLineStatus.ACTIVE) {
                throw new IllegalStateException("Cannot cancel rental; line is not ACTIVE (lineRef=" + line.getClientRef().value() + ", status=" + line.getStatus() + ")");
            }
            if (line.getQuantityReturned() > 0) {
                throw new IllegalStateException("Cannot cancel rental; line is partially returned (lineRef=" + line.getClientRef().value() + ")");
            }
        }

        List<RentalLine> next = new ArrayList<>(lines.size());
        for (RentalLine line : lines) {
            next.add(line.cancel());
        }
        // The return date is cleared because nothing was returned.
        return copyWith(dueDate, null, RentalStatus.CANCELLED, notes, next);
    }

    public Rental cancelLine(ClientEntityRef lineRef) {
        requireActiveRental();
        Objects.requireNonNull(lineRef, "lineRef");
        List<RentalLine> next = new ArrayList<>(lines);
        int idx = indexOfLine(lineRef, next);

        RentalLine cancelled = next.get(idx).cancel();
        next.set(idx, cancelled);

        boolean nowAllTerminal = next.stream().noneMatch(l -> l.getStatus() == RentalLineStatus.ACTIVE);
        boolean allCancelled = next.stream().allMatch(l -> l.getStatus() == RentalLineStatus.CANCELLED);
        boolean anyReturned = next.stream().anyMatch(l -> l.getStatus() == RentalLineStatus.RETURNED);
        // For example, lines CANCELLED and RETURNED give RETURNED, lines CANCELLED and LOST give
        // LOST, and lines that are all CANCELLED give CANCELLED. Any remaining ACTIVE line keeps
        // the rental ACTIVE.
        RentalStatus nextStatus = !nowAllTerminal ? RentalStatus.ACTIVE
                : allCancelled ? RentalStatus.CANCELLED
                : anyReturned ? RentalStatus.RETURNED : RentalStatus.LOST;

        // The existing returnDate is kept rather than recomputed.
        return copyWith(dueDate, returnDate, nextStatus, notes, next);
    }

    /**
     * Marks one rental line as LOST; the rental becomes LOST once no line is ACTIVE anymore.
     */
    public Rental markLineLost(ClientEntityRef lineRef) {
        requireActiveRental();
        Objects.requireNonNull(lineRef, "lineRef");

        List<RentalLine> next = new ArrayList<>(lines);
        int idx = indexOfLine(lineRef, next);

        RentalLine lost = next.get(idx).markLost();
        next.set(idx, lost);

        boolean nowAllTerminal = next.stream().noneMatch(l -> l.getStatus() == RentalLineStatus.ACTIVE);
        // For example, if one line is RETURNED and the other is now LOST, the header becomes LOST,
        // not RETURNED.
        RentalStatus nextStatus = nowAllTerminal ? RentalStatus.LOST : RentalStatus.ACTIVE;

        return copyWith(dueDate, returnDate, nextStatus, notes, next);
    }

    /**
     * A line's own due date takes precedence over the rental's. The line is not checked for
     * membership in this rental.
     */
    public OffsetDateTime effectiveDueDateOf(RentalLine line) {
        return line.getLineDueDate() != null ? line.getLineDueDate() : dueDate;
    }

    /**
     * Guards every change method, so a rental that is RETURNED, LOST, CANCELLED or DRAFT cannot be
     * edited.
     */
    private void requireActiveRental() {
        if (status != RentalStatus.ACTIVE) {
            throw new IllegalStateException("Rental is not ACTIVE. Current: " + status);
        }
    }

    /**
     * Scans in order and returns the first line whose clientRef is equal to ref.
     */
    private static int indexOfLine(ClientEntityRef ref, List<RentalLine> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClientRef().equals(ref)) return i;
        }
        throw new IllegalStateException("RentalLine not found by clientRef: " + ref.value());
    }

    /**
     * Keeps identity, parties, checkoutDate, createdAt and version from this instance, and stamps
     * updatedAt with the current time.
     */
    private Rental copyWith(
            OffsetDateTime dueDate,
            OffsetDateTime returnDate,
            RentalStatus status,
            String notes,
            List<RentalLine> lines
    ) {
        return Rental.ofFull(
                this.id,
                this.clientRef,
                this.locationId,
                this.customerId,
                this.createdBy,
                this.checkoutDate,
                dueDate,
                returnDate,
                status,
                notes,
                this.createdAt,
                OffsetDateTime.now(), // updatedAt
                this.version,
                lines
        );
    }

    // Getters
    public LocationId getLocationId() { return locationId; }
    public Long getId() { return id; }
    public ClientEntityRef getClientRef() { return clientRef; }
    public Long getCustomerId() { return customerId; }
    public Long getCreatedBy() { return createdBy; }
    public OffsetDateTime getCheckoutDate() { return checkoutDate; }
    public OffsetDateTime getDueDate() { return dueDate; }
    public OffsetDateTime getReturnDate() { return returnDate; }
    public RentalStatus getStatus() { return status; }
    public String getNotes() { return notes; }
    public OffsetDateTime getCreatedAt() { return createdAt; }
    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public int getVersion() { return version; }
    /**
     * Returns the list built by List.copyOf, so callers cannot modify it.
     */
    public List<RentalLine> getLines() { return lines; }
}
