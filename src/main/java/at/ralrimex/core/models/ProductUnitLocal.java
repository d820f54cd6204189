package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.domain.inventory.models.ProductUnit;
import at.ralrimex.domain.sync.kernel.ConflictType;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Local representation of a concrete product unit.
 *
 * <p>This model holds the client-side state of a ProductUnit while working offline. It:
 *
 * <ul>
 *   <li>Owns the client identity ({@link ClientEntityRef}) used for idempotency.</li>
 *   <li>Stores sync state (dirty/deleted/syncError/conflictType).</li>
 *   <li>Delegates to the canonical domain model {@link ProductUnit} via {@link #getDomain(LocationId)}.</li>
 * </ul>
 *
 * <p><b>Status semantics:</b>
 * Operational lifecycle is stored in {@link #status}. The {@link #deleted} flag is <b>not</b> an
 * operational status and does not modify {@link #status}.
 *
 * <p><b>Invariants:</b>
 * <ul>
 *   <li>{@link #localId} is the local row id (never assigned to the domain).</li>
 *   <li>{@link #serverId} is null for local-only rows until the server assigns it.</li>
 *   <li>{@link #clientRef} cannot be replaced through its setter once set.</li>
 *   <li>{@link #productServerId} refers to the server product id.</li>
 *   <li>This class is <b>not thread-safe</b>.</li>
 * </ul>
 */
public class ProductUnitLocal implements ConflictAware {

    /**
     * Local DB primary key.
     * This id is never sent to the server.
     */
    private Long localId;

    /**
     * Server id (null if the row was never synced successfully).
     * When present, the domain identity is considered assigned.
     */
    private Long serverId;

    /**
     * Local product reference (raw-ID style).
     */
    private Long productLocalId;

    /**
     * Server product id.
     * May be null for products that are not yet known to the server.
     */
    private Long productServerId;

    /**
     * Client idempotency key generated at creation time.
     */
    private ClientEntityRef clientRef;

    // -----------------------------------------------------------------------------------------
    // Domain fields (server-mapped)
    // -----------------------------------------------------------------------------------------

    private String serialNo;
    private String barcode;
    private ProductUnitStatus status;
    private ProductUnitCondition condition;
    private String notes;

    /**
     * Local modification timestamp.
     */
    private OffsetDateTime updatedAt;

    /**
     * Optimistic concurrency version from server. Local creations start at 0.
     */
    private int version = 0;

    // -----------------------------------------------------------------------------------------
    // Sync state (local-only)
    // -----------------------------------------------------------------------------------------

    /**
     * Marks local changes that were not pushed yet.
     */
    private boolean dirty = true;

    /**
     * Tombstone to represent local deletion intent.
     */
    private boolean deleted = false;

    /**
     * Sync error code/stabile identifier for UI retry guidance.
     */
    private String syncError;

    /**
     * Conflict classification (e.g. DUPLICATE_NAME).
     */
    private String conflictType;

    // -----------------------------------------------------------------------------------------
    // Caches (local-only, never persisted)
    // -----------------------------------------------------------------------------------------

    /**
     * Cached domain instance built by {@link #getDomain(LocationId)}.
     * Invalidated whenever a domain field changes.
     */
    private transient ProductUnit domainUnit;

    /**
     * Used by the SQLite row mapping.
     */
    public ProductUnitLocal() { }

    /**
     * Full constructor for mapping SQLite -> {@code ProductUnitLocal}.
     *
     * <p>Missing status, condition and updatedAt fall back to defaults.</p>
     *
     * @param localId SQLite primary key (may be null for new rows)
     * @param serverId server id (nullable)
     * @param productLocalId local product id (nullable)
     * @param productServerId server product id (nullable)
     * @param clientRef client key
     * @param serialNo nullable serial number
     * @param barcode nullable barcode
     * @param status current lifecycle status (defaults to AVAILABLE)
     * @param condition physical condition (defaults to GOOD)
     * @param notes nullable free-text notes
     * @param updatedAt local token timestamp (defaults to now)
     * @param version optimistic concurrency version
     * @param dirty sync dirty flag
     * @param deleted tombstone flag
     */
    public ProductUnitLocal(
            Long localId,
            Long serverId,
            Long productLocalId,
            Long productServerId,
            ClientEntityRef clientRef,
            String serialNo,
            String barcode,
            ProductUnitStatus status,
            ProductUnitCondition condition,
            String notes,
            OffsetDateTime updatedAt,
            int version,
            boolean dirty,
            boolean deleted
    ) {
        this.localId = localId;
        this.serverId = serverId;
        this.productLocalId = productLocalId;
        this.productServerId = productServerId;
        this.clientRef = clientRef;

        this.serialNo = serialNo;
        this.barcode = barcode;
        // A null status from a row or from newLocal falls back to AVAILABLE, and a null condition
        // to GOOD. Both fields are therefore non-null after this constructor, while the no-arg
        // constructor leaves them null until set.
        this.status = status != null ? status : ProductUnitStatus.AVAILABLE;
        this.condition = condition != null ? condition : ProductUnitCondition.GOOD;
        this.notes = notes;
        // Uses the system default offset, unlike the UTC timestamps in RentalLineLocal.
        this.updatedAt = updatedAt != null ? updatedAt : OffsetDateTime.now();

        this.version = version;

        this.dirty = dirty;
        this.deleted = deleted;
    }

    /**
     * Factory for creating a new local unit with a fresh {@link ClientEntityRef}.
     *
     * @param productLocalId local product id
     * @param serialNo nullable
     * @param barcode nullable
     * @param condition optional (defaults to GOOD)
     * @param status optional (defaults to AVAILABLE)
     * @param notes nullable
     * @return a new dirty local entity
     */
    public static ProductUnitLocal newLocal(
            Long productLocalId,
            String serialNo,
            String barcode,
            ProductUnitCondition condition,
            ProductUnitStatus status,
            String notes
    ) {
        // Arguments follow the constructor order, where status comes before condition, although
        // this factory takes condition first. Version 0, dirty true and deleted false mark a row
        // the server has not seen.
        return new ProductUnitLocal(
                null,
                null,
                productLocalId,
                null,
                ClientEntityRef.random(),
                serialNo,
                barcode,
                status,
                condition,
                notes,
                OffsetDateTime.now(),
                0,
                true,
                false
        );
    }

    // =========================================================================================
    // Domain bridge
    // =========================================================================================

    /**
     * Invalidates all internal caches.
     */
    private void invalidateDomainCache() {
        domainUnit = null;
    }

    /**
     * Returns a cached {@link ProductUnit} built from this local state.
     * Lazy-builds on first access and caches for subsequent reads until a domain field changes.
     *
     * <p>Important: this method does not guarantee domain invariants for partially filled rows.
     * Callers must ensure that serverId/productServerId/clientRef are present before calling.</p>
     *
     * <p><b>Status encoding (deleted tombstone):</b> The domain model does not carry a separate delete flag.
     * If this local entity is marked as {@link #deleted}, the exported domain instance uses
     * {@link ProductUnitStatus#DELETED} as the functional status.</p>
     *
     * @param locationId optional server location id (passed through; may be null)
     * @return cached domain instance (same reference until invalidated)
     */
    public ProductUnit getDomain(LocationId locationId) {
        // locationId is read only when the cache is empty. A later call with a different
        // locationId returns the instance built by the first call until a setter or markDeleted
        // clears the cache.
        if (domainUnit == null) {
            // Fail-fast invariants for domain export
            Objects.requireNonNull(clientRef, "clientRef must not be null");

            // status itself is left unchanged, so getStatus still returns the operational value
            // after markDeleted.
            ProductUnitStatus effectiveStatus = deleted ? ProductUnitStatus.DELETED : status;

            domainUnit = ProductUnit.ofFull(
                    serverId,
                    clientRef,
                    productServerId,
                    locationId,
                    serialNo,
                    barcode,
                    condition,
                    effectiveStatus,
                    notes,
                    updatedAt,
                    version
            );
        }
        return domainUnit;
    }

    /**
     * Applies a domain instance onto this local entity.
     * The identity fields are taken from the domain object as they are, including null values.
     *
     * @param domain required domain instance
     * @return this local entity for chaining
     */
    public ProductUnitLocal withDomain(ProductUnit domain) {
        Objects.requireNonNull(domain);

        // Domain updates are authoritative
        this.domainUnit = domain;

        // Apply server-provided identity snapshot
        this.serverId = domain.getId();
        // Unlike setClientRef, this overwrites clientRef unconditionally, null included.
        this.clientRef = domain.getClientRef();

        // Product reference is server-side only
        this.productServerId = domain.getProductId();

        return this;
    }

    // =========================================================================================
    // Sync lifecycle
    // =========================================================================================

    /**
     * @return true if this entity has unsynced local changes.
     */
    public boolean needsSync() {
        return dirty;
    }

    /**
     * Marks this entity as locally modified and eligible for PUSH.
     */
    public void markDirty() {
        // dirty is not part of the domain export, so the cache stays valid.
        this.dirty = true;
        // Do NOT set deleted here: this method is not delete-specific.
    }

    /**
     * Marks this entity as synced (PUSH/PULL succeeded) and clears local error markers.
     */
    public void markSynced() {
        // deleted is left as is, so a synced tombstone still exports status DELETED.
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    /**
     * Marks this entity as deleted locally (tombstone) and requires sync.
     * The cached domain instance is invalidated because its exported status changes.
     */
    public void markDeleted() {
        this.deleted = true;
        this.dirty = true;
        invalidateDomainCache();
    }

    // =========================================================================================
    // ConflictAware impl
    // =========================================================================================


    @Override
    public ConflictState getConflictState() {
        // Only null counts as no conflict. A blank string still yields RETRYING or BLOCKING here,
        // while getConflictType returns null for it.
        if (conflictType == null) return ConflictState.NONE;
        // dirty decides between the two: a conflict still queued for push is RETRYING, otherwise
        // BLOCKING.
        return dirty ? ConflictState.RETRYING : ConflictState.BLOCKING;
    }

    @Override
    public boolean canRename() {
        // Compares the raw stored string, so only these exact upper-case codes allow renaming.
        return "DUPLICATE_NAME".equals(conflictType) || "ERROR".equals(conflictType);
    }

    @Override
    public boolean canDiscardLocal() {
        return isTerminalConflict();
    }

    @Override
    public boolean canRetryLater() {
        // True only when a conflict type is set and the row is still dirty.
        return getConflictState() == ConflictState.RETRYING;
    }

    /**
     * @return true if this unit has no server identity yet.
     */
    public boolean isNewOnClientOnly() {
        return serverId == null;
    }

    /**
     * Stable, human-readable label for UI usage.
     */
    @Override
    public String getDisplayName() {
        // The barcode is not used as a fallback, so a unit without serial number shows the
        // placeholder even if it has a barcode.
        return (serialNo != null) ? serialNo : "(unnamed unit)";
    }

    // =========================================================================================
    // Getters & Setters
    // =========================================================================================

    @Override
    public EntityKind getEntityKind() {
        return EntityKind.PRODUCT;
    }
    @Override
    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long id) {
        this.localId = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long id) {
        this.serverId = id;
        // Identity setters invalidate the cache but do not mark dirty.
        invalidateDomainCache();
    }

    public Long getProductLocalId() {
        return productLocalId;
    }

    public void setProductLocalId(Long id) {
        // productLocalId is not exported, so the cache is kept.
        this.productLocalId = id;
    }

    public Long getProductServerId() {
        return productServerId;
    }

    public void setProductServerId(Long id) {
        this.productServerId = id;
        invalidateDomainCache();
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(ClientEntityRef ref) {
        // Once a ref exists, calls are ignored silently instead of rejected; withDomain is the
        // only method here that can replace it.
        if (this.clientRef != null) return; // immutable once set
        this.clientRef = ref;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String v) {
        this.serialNo = v;
        // User-editable domain fields both mark dirty and invalidate. Without the first the next
        // push misses the change; without the second getDomain returns the stale instance.
        markDirty();
        invalidateDomainCache();
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String v) {
        this.barcode = v;
        markDirty();
        invalidateDomainCache();
    }

    public ProductUnitStatus getStatus() {
        return status;
    }

    public void setStatus(ProductUnitStatus v) {
        this.status = v;
        markDirty();
        // deleted NICHT setzen
        invalidateDomainCache();
    }

    public ProductUnitCondition getCondition() {
        return condition;
    }

    public void setCondition(ProductUnitCondition v) {
        this.condition = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String v) {
        this.notes = v;
        markDirty();
        invalidateDomainCache();
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime v) {
        this.updatedAt = v;
        // Timestamp and version refresh the export without queueing a push.
        invalidateDomainCache();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int v) {
        this.version = v;

        // IMPORTANT: do NOT mark dirty here.
        invalidateDomainCache();
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String getSyncError() {
        return syncError;
    }

    public void setSyncError(String v) {
        // syncError is not part of the domain export, so the cache is kept.
        this.syncError = v;
    }

    @Override
    public ConflictType getConflictType() {
        if (conflictType == null || conflictType.isBlank()) return null;
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException on unknown names. Any
            // such value, e.g. "duplicate_name" in lower case, is reported as UNEXPECTED_ERROR
            // instead of being propagated.
            return ConflictType.valueOf(conflictType); // falls String genau dem Enum-Namen entspricht
        } catch (Exception e) {
            return ConflictType.UNEXPECTED_ERROR;
        }
    }
    public void setConflictType(String v) {
        this.conflictType = v;
    }
    public void clearSyncProblem() {
        // Clears the same error markers as markSynced but leaves dirty unchanged.
        setSyncError(null);
        setConflictType(null);
    }
    // =========================================================================================
    // Identity
    // =========================================================================================

    /**
     * Equality based on localId; unsaved units (no localId yet) are only equal to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductUnitLocal that)) return false;
        // Two distinct unsaved instances (localId null) are never equal, even with identical
        // fields.
        return localId != null && Objects.equals(localId, that.localId);
    }


    @Override
    public int hashCode() {
        // With localId null this returns 31 (Objects.hash of a single null), so all unsaved
        // instances share one bucket. Setting localId afterwards changes the hash, so an instance
        // must not sit in a hash set or be a map key while setLocalId is called.
        return Objects.hash(localId);
    }

    @Override
    public String toString() {
        // Notes, barcode and clientRef are left out of this text.
        return "ProductUnitLocal{" +
                "localId=" + localId +
                ", serverId=" + serverId +
                ", serialNo='" + serialNo + '\'' +
                ", status=" + status +
                ", dirty=" + dirty +
                ", deleted=" + deleted +
                '}';
    }
}
