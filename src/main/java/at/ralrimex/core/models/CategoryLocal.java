/*
 * Client-side category record that keeps sync state beside its data and builds the domain Category
 * lazily. Setters for fields the domain object uses drop the cached object, so getDomain()
 * rebuilds it from current fields on next use; withDomain() copies the server id, client reference
 * and parent server id back from a domain object. The dirty and conflictType fields together give
 * the ConflictState seen by conflict handling, and equality rests on the local database id alone.
 */
package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.catalog.models.Category;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.ConflictType;

import java.time.OffsetDateTime;
import java.util.Objects;

public class CategoryLocal implements ConflictAware {
    private Long localId;

    private Long serverId;
    private ClientEntityRef clientRef;

    private String name;
    private Long parentServerId;
    private Long parentLocalId;
    private OffsetDateTime updatedAt;
    /**
     * New instances start with version 0 and dirty set, so needsSync() is true until markSynced()
     * or resolveConflictAcceptServer() clears it.
     */
    private Integer version = 0;

    private boolean dirty = true;
    private boolean deleted = false;

    private String syncError;
    /**
     * Kept as text; getConflictType() parses it on each call.
     */
    private String conflictType;

    // -------------------------------------------------
    // Domain-Cache
    // -------------------------------------------------
    private transient Category domainCategory;

    public CategoryLocal() {}

    public CategoryLocal(Long localId, Long serverId, ClientEntityRef clientRef, String name, Long parentServerId, Long parentLocalId, OffsetDateTime updatedAt, Integer version, boolean dirty, boolean deleted) {
        this.localId = localId;
        this.serverId = serverId;
        this.clientRef = clientRef;
        this.name = name;
        this.parentServerId = parentServerId;
        this.parentLocalId = parentLocalId;
        // A null timestamp becomes now and a null version 0; setVersion can still store null
        // later, which getDomain() guards against.
        this.updatedAt = updatedAt != null ? updatedAt : OffsetDateTime.now();
        this.version = (version != null ? version : 0);
        this.dirty = dirty;
        this.deleted = deleted;
    }

    public static CategoryLocal newLocal(String name, Long parentLocalId, Long parentServerId) {
        // Starts with null local and server ids and a fresh random client reference, which
        // getDomain() requires.
        return new CategoryLocal(null, null, ClientEntityRef.random(), name, parentServerId, parentLocalId, OffsetDateTime.now(), 0, true, false);
    }

    // -------------------------------------------------
    // Domain-Cache
    // -------------------------------------------------

    private void invalidateDomainCache() {
        this.domainCategory = null;
    }

    public Category getDomain() {
        if (domainCategory == null) {
            // Throws NullPointerException when clientRef is missing, e.g. after the no-arg
            // constructor without setClientRef.
            Objects.requireNonNull(clientRef, "clientRef must not be null");
            // The cached object lives until a setter for one of these fields or markDeleted()
            // clears it; parentLocalId is not part of it.
            domainCategory = Category.ofFull(
                    serverId,
                    clientRef,          // non-null
                    name,
                    parentServerId,     // nullable ok (parent optional)
                    null,               // parentName nicht lokal persistiert
                    null,               // parent nicht lokal persistiert
                    updatedAt,
                    (version != null ? version : 0)
            );
        }
        return domainCategory;
    }

    public CategoryLocal withDomain(Category domain) {
        Objects.requireNonNull(domain);
        // Caches the given object as is; name, updatedAt and version stay unchanged here, and
        // clientRef is assigned directly rather than through the write-once setter.
        this.domainCategory = domain;

        this.serverId = domain.getId();
        this.clientRef = domain.getClientRef();
        this.parentServerId = domain.getParentId();
        return this;
    }

    // Dirty / Delete

    public void markDirty() {
        this.dirty = true;
    }

    public void markDeleted() {
        // Setting dirty as well makes the deletion itself a pending change.
        this.deleted = true;
        this.dirty = true;
        invalidateDomainCache();
    }

    public void markSynced() {
        // Clearing conflictType makes getConflictState() return NONE afterwards.
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    public boolean needsSync() {
        return dirty;
    }

    @Override
    public EntityKind getEntityKind() {
        return EntityKind.CATEGORY;
    }

    @Override
    public Long getLocalId() {
        return localId;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    // -------------------------------------------
    // Getters / Setters
    // -------------------------------------------

    public void setLocalId(Long id) {
        this.localId = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long id) {
        this.serverId = id;
        invalidateDomainCache();
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(ClientEntityRef ref) {
        // Write-once: after a reference is set, later calls are ignored, including calls with
        // null.
        if (this.clientRef != null) return;
        this.clientRef = ref;
    }

    public String getName() { return name; }

    public void setName(String v) {
        this.name = v;
        markDirty();
        invalidateDomainCache();
    }

    public Long getParentServerId() { return parentServerId; }

    public void setParentServerId(Long v) {
        this.parentServerId = v;
        markDirty();
        invalidateDomainCache();
    }

    public Long getParentLocalId() { return parentLocalId; }

    public void setParentLocalId(Long v) {
        this.parentLocalId = v;
        // No cache reset is needed because the domain object does not carry parentLocalId.
        markDirty();
    }

    public OffsetDateTime getUpdatedAt() { return updatedAt; }

    public void setUpdatedAt(OffsetDateTime v) {
        // Unlike name or parent edits, this does not mark the record dirty, but the domain object
        // is rebuilt with the new value.
        this.updatedAt = v;
        invalidateDomainCache();
    }

    public Integer getVersion() { return version; }

    public void setVersion(Integer v) {
        this.version = v;
        invalidateDomainCache();
    }

    public boolean isDirty() { return dirty; }
    public boolean isDeleted() { return deleted; }
    @Override public String getSyncError() { return syncError; }

    @Override
    public ConflictState getConflictState() {
        if (conflictType == null) return ConflictState.NONE;
        // With a conflict recorded, a dirty entity is RETRYING and a clean one BLOCKING; e.g.
        // conflictType "X" with dirty false gives BLOCKING.
        return dirty ? ConflictState.RETRYING : ConflictState.BLOCKING;
    }

    public void resolveConflictAcceptServer() {
        // Drops the pending change and the conflict while keeping the field values as they are.
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    public void setSyncError(String v) { this.syncError = v; }

    @Override
    public ConflictType getConflictType() {
        // Unknown text, e.g. a lowercase name, maps to UNEXPECTED_ERROR because valueOf is
        // case-sensitive and throws IllegalArgumentException.
        if (conflictType == null || conflictType.isBlank()) return null;
        try {
            return ConflictType.valueOf(conflictType);
        } catch (Exception e) {
            return ConflictType.UNEXPECTED_ERROR;
        }
    }

    public void setConflictType(String v) {
        this.conflictType = v;
    }

    public void clearSyncProblem() {
        this.syncError = null;
        this.conflictType = null;
    }

    // -------------------------------------------
    // Standard
    // -------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryLocal that)) return false;
        // Two instances that both have a null localId compare equal.
        return Objects.equals(localId, that.localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localId);
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
