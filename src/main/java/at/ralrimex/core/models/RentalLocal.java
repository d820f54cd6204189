package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.rentals.enums.RentalStatus;
import at.ralrimex.domain.rentals.models.Rental;
import at.ralrimex.domain.rentals.models.RentalLine;
import at.ralrimex.domain.sync.kernel.ConflictType;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ═══════════════════════════════════════════════════════════════════════
 * RENTAL LOCAL — OFFLINE-FIRST ROOT ENTITY
 * ═══════════════════════════════════════════════════════════════════════
 *
 * This is the local persistence representation of a Rental.
 * It is NOT the canonical business domain model.
 *
 * ARCHITECTURE NOTES:
 *
 * 1. IDENTITY STRATEGY:
 *    - localId: local primary key
 *    - serverId: assigned by the server after a successful sync
 *    - clientRef: random client-side reference
 *
 * 2. REFERENCES:
 *    - customerLocalId: local customer id (required for domain conversion)
 *    - createdByServerId: server user ID (required for domain conversion)
 *    - returnDate: when the rental was actually returned
 *    - status: workflow state (DRAFT, ACTIVE, RETURNED, CANCELLED, ...)
 *
 * 3. CHILDREN POLICY:
 *    - RentalLine instances are supplied by the caller when building the domain
 *
 * 4. SYNC STATE:
 *    - version: version number
 *    - dirty: flag for pending local changes
 * ═══════════════════════════════════════════════════════════════════════
 */
@SuppressWarnings("ALL")
public final class RentalLocal implements ConflictAware {

    private static final Logger log =
            LoggerFactory.getLogger(RentalLocal.class);


    // ─────────────────────────────────────────────────────────────────────
    // IDENTITY FIELDS
    // ─────────────────────────────────────────────────────────────────────

    private Long localId;
    private Long serverId;
    private ClientEntityRef clientRef;

    private Long customerLocalId;
    /** Server-side user id of the staff who created this rental. */
    private Long createdByServerId;

    // ─────────────────────────────────────────────────────────────────────
    // BUSINESS DATA
    // ─────────────────────────────────────────────────────────────────────

    /** Rental period start. Mandatory. */
    private OffsetDateTime checkoutDate;

    /** Rental due date. */
    private OffsetDateTime dueDate;

    /** Actual return date (nullable = not yet returned). */
    private OffsetDateTime returnDate;

    /** Persisted as text; parsed to {@link at.ralrimex.domain.rentals.enums.RentalStatus} in toDomain(). */
    private String status;

    private String notes;
    private OffsetDateTime updatedAt;

    // ─────────────────────────────────────────────────────────────────────
    // SYNC TRACKING FIELDS
    // ─────────────────────────────────────────────────────────────────────

    private Integer version = 0;
    /**
     * New instances start as pending upload; hydrateFromDb overwrites this with the stored flag.
     */
    private boolean dirty = true;   // true until marked synced
    private boolean deleted = false;

    /** Human-readable sync failure message. */
    private String syncError;

    /**
     * Structured conflict classification.
     * Null when there is no active conflict.
     * Stores the {@code ConflictType.name()} string.
     */
    private String conflictType;

    // ─────────────────────────────────────────────────────────────────────
    // DOMAIN CACHE
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Transient cached domain object, set via {@link #attachDomain}.
     *
     * <p>The domain is NOT self-resolving -- lines must be provided by the caller
     * (service layer).
     */
    private transient Rental cachedDomain;

    // ─────────────────────────────────────────────────────────────────────
    // DOMAIN CONVERSION (pure -- no DB access, no side effects)
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Convert this local entity into a domain {@link Rental} instance.
     *
     * <p>The {@code lines} parameter must be pre-loaded by the caller (service layer).
     *
     * @param lines domain RentalLine list to attach (may be empty)
     * @param locationId domain identifier for the rental location
     */
    public Rental toDomain(List<RentalLine> lines, LocationId locationId) {
        // Only these three are checked. newLocal lets customer and creator be null, so such a
        // rental fails here with a NullPointerException naming the field until both are set.
        Objects.requireNonNull(clientRef,        "clientRef");
        Objects.requireNonNull(customerLocalId,  "customerLocalId");
        Objects.requireNonNull(createdByServerId,"createdByServerId");
        // Parse status string -> domain enum; fall back to ACTIVE so a bad value
        // never prevents the rental from appearing in the UI.
        RentalStatus effectiveStatus = deleted ? RentalStatus.CANCELLED : parseStatus(status);
        // serverId is null for a rental never synced. A deleted rental always converts as
        // CANCELLED whatever status holds. A missing updatedAt becomes the current time in the
        // system default offset, not UTC as elsewhere in this class. A null version becomes 0.
        return Rental.ofFull(serverId, clientRef, locationId,
                customerLocalId, createdByServerId,
                checkoutDate, dueDate, returnDate,
                effectiveStatus, notes, null,
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version != null ? version : 0,
                lines);
    }

    /**
     * Returns the cached domain object.
     * Throws if the domain was not pre-built by the service layer.
     */
    public Rental getDomain() {
        // Setters never clear or rebuild the cache, so after a change the attached domain can
        // differ from these fields until the caller attaches a new one.
        if (cachedDomain == null) {
            throw new IllegalStateException("Rental domain not attached. Must be built by service layer.");
        }
        return cachedDomain;
    }

    public boolean hasDomain() { return cachedDomain != null; }
    /**
     * Passing null has the same effect as detachDomain.
     */
    public void attachDomain(Rental domain) { this.cachedDomain = domain; }
    public void detachDomain() { this.cachedDomain = null; }

    // ─────────────────────────────────────────────────────────────────────
    // DRAFT HELPERS
    // ─────────────────────────────────────────────────────────────────────

    /**
     * True when this rental has not been finalized yet.
     */
    public boolean isDraft() {
        // Exact, case-sensitive match. A stored "draft" or " DRAFT" is not a draft here, although
        // parseStatus would read it as DRAFT.
        return RentalStatus.DRAFT.name().equals(status);
    }

    /**
     * Transition from DRAFT to ACTIVE.
     * Marks the entity as dirty so the next sync cycle uploads it.
     */
    public void markFinalized() {
        // Applies from any current status, not only DRAFT. The UTC timestamp is set here because
        // setStatus only marks dirty.
        this.dirty     = true;
        this.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        setStatus(RentalStatus.ACTIVE.name()); // marks dirty
    }

    /** Parse a raw DB/JSON status string to the domain enum. Falls back to ACTIVE on unknown values. */
    private static RentalStatus parseStatus(String raw) {
        // Null or blank reads as ACTIVE. Input is trimmed and upper-cased first, e.g. " returned "
        // gives RETURNED. Any name not in the enum also falls back to ACTIVE.
        if (raw == null || raw.isBlank()) return RentalStatus.ACTIVE;
        try {
            return RentalStatus.valueOf(raw.trim().toUpperCase());
        } catch (Exception e) {
            return RentalStatus.ACTIVE;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // FACTORY
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Create a new local Rental in DRAFT state.
     *
     * @param createdByServerId server-side user id (staff performing this action)
     * @param customerLocalId   local customer id
     * @param checkoutDate      rental start date (mandatory)
     * @param dueDate           rental due date (mandatory)
     */
    public static RentalLocal newLocal(Long createdByServerId,
                                       Long customerLocalId,
                                       OffsetDateTime checkoutDate,
                                       OffsetDateTime dueDate,
                                       String notes) {
        // Only the dates are required. localId and serverId stay null until the row is stored and
        // synced.
        Objects.requireNonNull(checkoutDate, "checkoutDate");
        Objects.requireNonNull(dueDate,      "dueDate");

        RentalLocal r = new RentalLocal();
        r.customerLocalId   = customerLocalId;
        r.createdByServerId = createdByServerId;
        r.checkoutDate      = checkoutDate;
        r.dueDate           = dueDate;
        r.notes             = notes;
        r.status            = RentalStatus.DRAFT.name();
        r.updatedAt         = OffsetDateTime.now(ZoneOffset.UTC);
        r.version           = 0;
        r.dirty             = true;
        r.deleted           = false;
        // Each call gets a new random reference, so two drafts never share a clientRef.
        r.clientRef         = ClientEntityRef.random();
        return r;
    }

    // ─────────────────────────────────────────────────────────────────────
    // SYNC STATE HELPERS
    // ─────────────────────────────────────────────────────────────────────

    public void markDirty()   { this.dirty = true; }
    /**
     * Overwrites the stored status. Clearing deleted later does not restore the earlier status.
     */
    public void markDeleted() { this.deleted = true; this.status = RentalStatus.CANCELLED.name(); this.dirty = true; }
    /**
     * Leaves version and serverId alone; the caller stores those from the sync result.
     */
    public void markSynced()  { this.dirty = false; this.syncError = null; this.conflictType = null; }

    /** Persist a sync failure message and conflict type. */
    public void markTerminalConflict(String errorCode, String errorMessage) { this.dirty = false; this.syncError = errorMessage; this.conflictType = errorCode; }

    /**
     * Keeping dirty true makes the conflict RETRYING and canRetryLater true. The terminal variant
     * clears dirty, which yields BLOCKING.
     */
    public void markRetryableConflict(String errorCode, String message) { this.dirty = true; this.syncError = message; this.conflictType = errorCode; }

    /** Clear sync error and conflict type. */
    public void clearSyncProblem() { this.syncError = null; this.conflictType = null; }

    /**
     * Clears only local sync state and any pending return. Business fields, including a status set
     * to CANCELLED by markDeleted, keep their local values until the caller writes the server's
     * data.
     */
    public void resolveConflictAcceptServer() {
        this.dirty = false;
        this.deleted = false;
        this.syncError = null;
        this.conflictType = null;
        clearPendingReturn();
    }

    // ─────────────────────────────────────────────────────────────────────
    // ConflictAware
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public EntityKind getEntityKind() { return EntityKind.RENTAL; }

    @Override
    public String getDisplayName() { return "Rental " + (serverId != null ? "#" + serverId : "(local)"); }
    @Override
    public Long getLocalId() { return localId; }
    @Override
    public String getSyncError() { return syncError; }
    /**
     * Shows "Rental ID: null" for a rental without a serverId.
     */
    public String getConflictingValue() { return "Rental ID: " + serverId; }
    @Override
    public Integer getLocalVersion() { return getVersion(); }
    @Override
    public Integer getServerVersion() { return null; } // no separate server version is stored

    @Override
    public ConflictType getConflictType() {
        // Null or blank means no conflict. A stored name that is not a ConflictType constant maps
        // to UNEXPECTED_ERROR rather than throwing.
        if (conflictType == null || conflictType.isBlank()) return null;
        try { return ConflictType.valueOf(conflictType); }
        catch (Exception e) { return ConflictType.UNEXPECTED_ERROR; }
    }

    @Override
    public ConflictState getConflictState() {
        // Only null counts as no conflict here. A blank conflictType gives RETRYING or BLOCKING
        // while getConflictType returns null.
        if (conflictType == null) return ConflictState.NONE;
        return dirty ? ConflictState.RETRYING : ConflictState.BLOCKING;
    }

    @Override
    public boolean canRename() { return false; }
    @Override
    public boolean canDiscardLocal() { return true; }
    @Override
    public boolean canRetryLater() { return dirty; }

    // ─────────────────────────────────────────────────────────────────────
    // GETTERS / SETTERS
    // ─────────────────────────────────────────────────────────────────────

    public void setLocalId(Long localId) { this.localId = localId; }

    public Long getServerId() { return serverId; }
    /**
     * serverId, clientRef, updatedAt, version and createdByServerId setters leave dirty unchanged,
     * unlike the business-field setters.
     */
    public void setServerId(Long serverId) { this.serverId = serverId; }

    public ClientEntityRef getClientRef() { return clientRef; }
    public void setClientRef(ClientEntityRef clientRef) { this.clientRef = clientRef; }

    public Long getCustomerLocalId() { return customerLocalId; }
    /**
     * Business setters mark dirty but do not refresh updatedAt.
     */
    public void setCustomerLocalId(Long customerLocalId) {
        this.customerLocalId = customerLocalId; markDirty();
    }

    public OffsetDateTime getCheckoutDate() { return checkoutDate; }
    public void setCheckoutDate(OffsetDateTime checkoutDate) {
        this.checkoutDate = checkoutDate; markDirty();
    }

    public OffsetDateTime getDueDate() { return dueDate; }
    public void setDueDate(OffsetDateTime dueDate) { this.dueDate = dueDate; markDirty(); }

    public OffsetDateTime getReturnDate() { return returnDate; }
    public void setReturnDate(OffsetDateTime returnDate) { this.returnDate = returnDate; markDirty(); }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; markDirty(); }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; markDirty(); }

    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(OffsetDateTime updatedAt) { this.updatedAt = updatedAt; }

    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }

    public boolean isDirty() { return dirty; }

    public boolean isDeleted() { return deleted; }

    public Long getCreatedByServerId() { return createdByServerId; }
    public void setCreatedByServerId(Long id) { this.createdByServerId = id; }

    /**
     * Pending return date. Non-null means a return has been requested
     * but not yet committed.
     */
    private OffsetDateTime pendingReturnDate;

    /**
     * Request a return. Stores the desired return date in {@link #pendingReturnDate}
     * without mutating {@link #returnDate} or status.
     * {@link #commitReturn} applies it; {@link #clearPendingReturn} discards it.
     */
    public void requestReturn(OffsetDateTime when) {
        // A second request replaces the earlier pending date.
        Objects.requireNonNull(when);
        this.pendingReturnDate = when;
        this.dirty = true;
        this.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        // NOTE: returnDate and status are NOT touched here.
    }

    public boolean hasPendingReturn() { return pendingReturnDate != null; }
    public OffsetDateTime getPendingReturnDate() { return pendingReturnDate; }
    public void clearPendingReturn() { this.pendingReturnDate = null; }

    /**
     * Commit the pending return -- apply returnDate and status change.
     */
    public void commitReturn() {
        // Does not check for a pending request. Without one, returnDate becomes null while status
        // becomes RETURNED. Fields are written directly, so dirty and updatedAt are not changed.
        this.returnDate = this.pendingReturnDate;
        this.status = RentalStatus.RETURNED.name();
        this.pendingReturnDate = null;
    }

    /**
     * Populate fields from a database row.
     */
    public void hydrateFromDb(Long localId, Long serverId, ClientEntityRef clientRef,
                              Long customerLocalId, Long createdByServerId,
                              OffsetDateTime checkoutDate, OffsetDateTime dueDate,
                              OffsetDateTime returnDate, String status,
                              String notes, OffsetDateTime updatedAt,
                              int version, boolean dirty, boolean deleted,
                              String syncError, String conflictType,
                              OffsetDateTime pendingReturnDate) {
        // Assigns fields directly so the stored dirty flag survives instead of being forced true
        // by setters. Any attached domain is kept.
        this.localId           = localId;
        this.serverId          = serverId;
        this.clientRef         = clientRef;
        this.customerLocalId   = customerLocalId;
        this.createdByServerId = createdByServerId;
        this.checkoutDate      = checkoutDate;
        this.dueDate           = dueDate;
        this.returnDate        = returnDate;
        this.status            = status;
        this.notes             = notes;
        this.updatedAt         = updatedAt;
        this.version           = version;
        this.dirty             = dirty;
        this.deleted           = deleted;
        this.syncError         = syncError;
        this.conflictType      = conflictType;
        this.pendingReturnDate = pendingReturnDate;
    }
}
