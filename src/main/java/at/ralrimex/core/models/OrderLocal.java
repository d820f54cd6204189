package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.orders.enums.OrderStatus;
import at.ralrimex.domain.orders.models.Order;
import at.ralrimex.domain.orders.models.OrderLine;
import at.ralrimex.domain.sync.kernel.ConflictType;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;

public final class OrderLocal implements ConflictAware {

    private Long localId;
    private Long serverId;

    private ClientEntityRef clientRef;

    private Long customerLocalId;

    private Long createdByServerId;
    private Long locationId;

    private String title;
    private String externalReference;

    private OffsetDateTime expectedPickupAt;
    private String status;
    private String notes;
    private OffsetDateTime updatedAt;
    private Integer version = 0;
    private Long assignedDeviceId;
    private Long assignedLocationId;

    /**
     * Starts true, so a record built by the no-argument constructor counts as pending; only
     * markSynced, markTerminalConflict and resolveConflictAcceptServer clear it.
     */
    private boolean dirty = true;
    private boolean deleted = false;

    private String syncError;
    /**
     * Stored as enum name text. getConflictType maps it to ConflictType, and getConflictState
     * treats any non-null value as a conflict.
     */
    private String conflictType;

    private transient Order cachedDomain;

    // ------------------------------------------------------------
    // Factories
    // ------------------------------------------------------------

    public static OrderLocal newLocal(
            Long locationId,
            Long createdByServerId,
            Long customerLocalId,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            String notes
    ) {
        Objects.requireNonNull(locationId, "locationId");
        Objects.requireNonNull(createdByServerId, "createdByServerId");
        OrderLocal o = new OrderLocal();
        o.locationId = locationId;
        o.createdByServerId = createdByServerId;
        o.customerLocalId = customerLocalId;
        o.title = title;
        o.externalReference = externalReference;
        o.expectedPickupAt = expectedPickupAt;
        o.notes = notes;
        o.status = OrderStatus.DRAFT.name();
        o.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        o.version = 0;
        o.dirty = true;
        o.deleted = false;
        // clientRef is write-once through setClientRef, so the random ref assigned here stays for
        // the life of the record.
        o.clientRef = ClientEntityRef.random();
        return o;
    }

    // ------------------------------------------------------------
    // Domain conversion
    // ------------------------------------------------------------

    public Order toDomain(List<OrderLine> lines) {
        Objects.requireNonNull(clientRef, "clientRef");
        Objects.requireNonNull(locationId, "locationId");
        Objects.requireNonNull(createdByServerId, "createdByServerId");
        // The deleted flag wins over the stored text, so a deleted record with status "OPEN"
        // becomes CANCELLED. Otherwise parseStatus maps null, blank or unknown text to DRAFT.
        OrderStatus effectiveStatus = deleted ? OrderStatus.CANCELLED : parseStatus(status);
        // Each call builds a new Order from the current fields and passes the given lines through;
        // the result is not stored in cachedDomain.
        return Order.ofFull(
                serverId,
                clientRef,
                LocationId.of(locationId),
                customerLocalId,
                createdByServerId,
                title,
                externalReference,
                expectedPickupAt,
                effectiveStatus,
                notes,
                null,
                updatedAt != null ? updatedAt : OffsetDateTime.now(),
                version != null ? version : 0,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    public void attachDomain(Order domain) {
        this.cachedDomain = domain;
    }

    public void detachDomain() {
        this.cachedDomain = null;
    }

    public boolean hasDomain() {
        return cachedDomain != null;
    }

    /**
     * Throws unless attachDomain was called with a non-null Order since the last detachDomain;
     * check hasDomain first when attachment is optional.
     */
    public Order getDomain() {
        if (cachedDomain == null) {
            throw new IllegalStateException("Order domain not attached");
        }
        return cachedDomain;
    }

    // ------------------------------------------------------------
    // Domain status helpers
    // ------------------------------------------------------------

    public boolean isDraft() {
        return OrderStatus.DRAFT.name().equals(status);
    }

    /**
     * Reads the status text only, so a deleted record whose status was later overwritten is not
     * terminal here, while isCancelled also counts the deleted flag.
     */
    public boolean isTerminal() {
        return OrderStatus.CANCELLED.name().equals(status)
                || OrderStatus.CONVERTED.name().equals(status);
    }

    public boolean isReadyForPickup() {
        return OrderStatus.READY_FOR_PICKUP.name().equals(status);
    }

    public boolean isCancelled() {
        return OrderStatus.CANCELLED.name().equals(status) || deleted;
    }

    /**
     * Each mark method sets the status name, flags dirty and stamps updatedAt in UTC. None checks
     * the current status, so any transition is accepted, including one out of CANCELLED.
     */
    public void markOpen() {
        status = OrderStatus.OPEN.name();
        dirty = true;
        updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
    }

    public void markInPreparation() {
        status = OrderStatus.IN_PREPARATION.name();
        dirty = true;
        updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
    }

    public void markReadyForPickup() {
        status = OrderStatus.READY_FOR_PICKUP.name();
        dirty = true;
        updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
    }

    public void markConverted() {
        status = OrderStatus.CONVERTED.name();
        dirty = true;
        updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
    }

    public void markDeleted() {
        deleted = true;
        status = OrderStatus.CANCELLED.name();
        dirty = true;
        updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Clears dirty together with both conflict fields, which makes getConflictState return NONE.
     */
    public void markSynced() {
        dirty = false;
        syncError = null;
        conflictType = null;
    }

    /**
     * dirty false with a conflictType set makes getConflictState return BLOCKING and canRetryLater
     * return false.
     */
    public void markTerminalConflict(String reason, String details) {
        dirty = false;
        syncError = details;
        conflictType = reason;
    }

    /**
     * Keeping dirty true makes the state RETRYING and canRetryLater true, so the record stays
     * pending.
     */
    public void markRetryableConflict(String reason, String details) {
        dirty = true;
        syncError = details;
        conflictType = reason;
    }

    /**
     * Leaves dirty untouched, so a pending record stays pending and a synced one stays synced.
     */
    public void clearSyncProblem() {
        syncError = null;
        conflictType = null;
    }

    /**
     * Has the same effect on the fields as markSynced.
     */
    public void resolveConflictAcceptServer() {
        dirty = false;
        syncError = null;
        conflictType = null;
    }

    /**
     * Trims and upper-cases before the lookup, so " draft " parses as DRAFT; any failure falls
     * back to DRAFT instead of throwing.
     */
    private static OrderStatus parseStatus(String raw) {
        if (raw == null || raw.isBlank()) {
            return OrderStatus.DRAFT;
        }
        try {
            return OrderStatus.valueOf(raw.trim().toUpperCase());
        } catch (Exception ignored) {
            return OrderStatus.DRAFT;
        }
    }

    // ------------------------------------------------------------
    // ConflictAware
    // ------------------------------------------------------------

    @Override
    public EntityKind getEntityKind() {
        return EntityKind.ORDER;
    }

    @Override
    public String getDisplayName() {
        // Falls back when title is null or blank: serverId 42 gives "Order #42", and no serverId
        // gives "Order (local)".
        return title != null && !title.isBlank()
                ? title
                : "Order " + (serverId != null ? "#" + serverId : "(local)");
    }

    @Override
    public Long getLocalId() {
        return localId;
    }

    @Override
    public String getSyncError() {
        return syncError;
    }

    @Override
    public Integer getLocalVersion() {
        return version;
    }

    @Override
    public Integer getServerVersion() {
        // No separate server version is stored
        return null;
    }

    @Override
    public ConflictType getConflictType() {
        // Unlike parseStatus, this lookup neither trims nor upper-cases, so lower-case or padded
        // text is not recognised and, like any unknown name, yields UNEXPECTED_ERROR.
        if (conflictType == null || conflictType.isBlank()) {
            return null;
        }
        try {
            return ConflictType.valueOf(conflictType);
        } catch (Exception e) {
            return ConflictType.UNEXPECTED_ERROR;
        }
    }

    @Override
    public ConflictState getConflictState() {
        // Only null counts as no conflict here; otherwise dirty decides between RETRYING and
        // BLOCKING.
        if (conflictType == null) {
            return ConflictState.NONE;
        }
        return dirty ? ConflictState.RETRYING : ConflictState.BLOCKING;
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
    public boolean canDiscardLocal() {
        return true;
    }

    @Override
    public boolean canRetryLater() {
        // Depends on dirty alone, so it is also true when there is no conflict at all.
        return dirty;
    }

    // ------------------------------------------------------------
    // Hydration / safe mutation
    // ------------------------------------------------------------

    public void hydrateFromDb(
            Long localId,
            Long serverId,
            ClientEntityRef clientRef,
            Long customerLocalId,
            Long createdByServerId,
            Long locationId,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            String status,
            String notes,
            OffsetDateTime updatedAt,
            Integer version,
            Long assignedDeviceId,
            Long assignedLocationId,
            boolean dirty,
            boolean deleted,
            String syncError,
            String conflictType
    ) {
        // Assigns every field as given. This bypasses the write-once guard on clientRef and the
        // dirty marking of the setters; version may become null, and dirty keeps its stored value.
        this.localId = localId;
        this.serverId = serverId;
        this.clientRef = clientRef;
        this.customerLocalId = customerLocalId;
        this.createdByServerId = createdByServerId;
        this.locationId = locationId;
        this.title = title;
        this.externalReference = externalReference;
        this.expectedPickupAt = expectedPickupAt;
        this.status = status;
        this.notes = notes;
        this.updatedAt = updatedAt;
        this.version = version;
        this.assignedDeviceId = assignedDeviceId;
        this.assignedLocationId = assignedLocationId;
        this.dirty = dirty;
        this.deleted = deleted;
        this.syncError = syncError;
        this.conflictType = conflictType;
    }

    // ------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------

    public Long getLocalIdValue() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(ClientEntityRef clientRef) {
        // Write-once: after clientRef is non-null, further calls are ignored without error,
        // including every call made after newLocal.
        if (this.clientRef != null) {
            return;
        }
        this.clientRef = clientRef;
    }

    public Long getCustomerLocalId() {
        return customerLocalId;
    }

    public void setCustomerLocalId(Long customerLocalId) {
        // Setters that change user-visible content mark the record dirty but do not touch
        // updatedAt. The identity, location, timestamp and version setters mark nothing.
        this.customerLocalId = customerLocalId;
        markDirty();
    }

    public Long getCreatedByServerId() {
        return createdByServerId;
    }

    public void setCreatedByServerId(Long createdByServerId) {
        this.createdByServerId = createdByServerId;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        markDirty();
    }

    public String getExternalReference() {
        return externalReference;
    }

    public void setExternalReference(String externalReference) {
        this.externalReference = externalReference;
        markDirty();
    }

    public OffsetDateTime getExpectedPickupAt() {
        return expectedPickupAt;
    }

    public void setExpectedPickupAt(OffsetDateTime expectedPickupAt) {
        this.expectedPickupAt = expectedPickupAt;
        markDirty();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        markDirty();
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
        markDirty();
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getAssignedDeviceId() {
        return assignedDeviceId;
    }

    public void setAssignedDeviceId(Long assignedDeviceId) {
        this.assignedDeviceId = assignedDeviceId;
        markDirty();
    }

    public Long getAssignedLocationId() {
        return assignedLocationId;
    }

    public void setAssignedLocationId(Long assignedLocationId) {
        this.assignedLocationId = assignedLocationId;
        markDirty();
    }

    /**
     * Device and location assignment are kept exclusive here, since assigning one clears the
     * other; setAssignedDeviceId and setAssignedLocationId change only their own field.
     */
    public void assignToDevice(Long deviceId) {
        this.assignedDeviceId = deviceId;
        this.assignedLocationId = null;
        markDirty();
    }

    public void assignToLocation(Long locationId) {
        this.assignedDeviceId = null;
        this.assignedLocationId = locationId;
        markDirty();
    }

    /**
     * Clears both targets and marks dirty even if nothing was assigned.
     */
    public void clearAssignment() {
        this.assignedDeviceId = null;
        this.assignedLocationId = null;
        markDirty();
    }

    /**
     * The Silently setters write the field without marking dirty, so values applied this way do
     * not put the record back into the pending set.
     */
    public void setStatusSilently(String status) {
        this.status = status;
    }

    public void setTitleSilently(String title) {
        this.title = title;
    }

    public void setExternalReferenceSilently(String externalReference) {
        this.externalReference = externalReference;
    }

    public void setExpectedPickupAtSilently(OffsetDateTime expectedPickupAt) {
        this.expectedPickupAt = expectedPickupAt;
    }

    public void setNotesSilently(String notes) {
        this.notes = notes;
    }

    public void setAssignedDeviceIdSilently(Long assignedDeviceId) {
        this.assignedDeviceId = assignedDeviceId;
    }

    public void setAssignedLocationIdSilently(Long assignedLocationId) {
        this.assignedLocationId = assignedLocationId;
    }

    public void setCustomerLocalIdSilently(Long customerLocalId) {
        this.customerLocalId = customerLocalId;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Changes only the flag; unlike markDeleted, it leaves status and dirty as they are.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getConflictTypeRaw() {
        return conflictType;
    }

    /**
     * Written raw; getConflictType and getConflictState interpret the text when read.
     */
    public void setConflictType(String conflictType) {
        this.conflictType = conflictType;
    }

    public void setSyncError(String syncError) {
        this.syncError = syncError;
    }
}
