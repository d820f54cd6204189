/*
 * Client-side customer record that keeps contact data, sync flags and a lazily built domain
 * Customer side by side. Each contact setter calls markDirty(), which here also clears an earlier
 * sync error and conflict, and drops the cached domain object so getDomain() rebuilds it. Conflict
 * state is driven by dirty and conflictType: markTerminalConflict() records a conflict with dirty
 * cleared, giving BLOCKING, while a conflict on a dirty record reads as RETRYING. The status text
 * is mapped to CustomerStatus only when the domain object is built, and deletion overrides it.
 */
package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.ConflictType;
import at.ralrimex.domain.users.enums.CustomerStatus;
import at.ralrimex.domain.users.models.Customer;

import java.time.OffsetDateTime;
import java.util.Objects;

public class CustomerLocal implements ConflictAware {

    private Long localId;

    private Long serverId;
    private ClientEntityRef clientRef;

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Kept as free text; only getDomain() interprets it.
     */
    private String status;
    private String addressLine;
    private String city;
    private String zipCode;
    private String note;
    private OffsetDateTime updatedAt;

    private Integer version = 0;
    private boolean dirty = true;
    private boolean deleted = false;
    private String syncError;
    private String conflictType;

    // Domain-Cache
    private Customer domainCustomer;

    public CustomerLocal() {
    }

    /**
     * Leaves clientRef null, so a caller other than newLocal() must set it before getDomain(),
     * which throws otherwise.
     */
    public CustomerLocal(
            Long localId,
            Long serverId,
            String firstName,
            String lastName,
            String email,
            String phone,
            String status,
            String addressLine,
            String city,
            String zipCode,
            String note,
            OffsetDateTime updatedAt,
            Integer version,
            boolean dirty,
            boolean deleted
    ) {
        this.localId = localId;
        this.serverId = serverId;

        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        // A null status becomes "ACTIVE"; any other text, lowercase or unknown, is kept as given.
        this.status = status != null ? status : "ACTIVE";
        this.addressLine = addressLine;
        this.city = city;
        this.zipCode = zipCode;
        this.note = note;
        this.updatedAt = updatedAt != null ? updatedAt : OffsetDateTime.now();
        this.version = version != null ? version : 0;

        this.dirty = dirty;
        this.deleted = deleted;
    }

    // Neue lokale CustomerLocal-Instanz für Offline-Anlage erzeugen.

    public static CustomerLocal newLocal(
            String firstName,
            String lastName,
            String email,
            String phone,
            String status,
            String addressLine,
            String city,
            String zipCode,
            String note
    ) {
        CustomerLocal c = new CustomerLocal(
                null,
                null,
                firstName,
                lastName,
                email,
                phone,
                status != null ? status : "ACTIVE",
                addressLine,
                city,
                zipCode,
                note,
                OffsetDateTime.now(),
                0,
                true,
                false
        );
        // Goes through setClientRef, which assigns only while clientRef is still null, as it is
        // right after construction.
        c.setClientRef(ClientEntityRef.random());
        return c;
    }

    // -------------------------------------------------
    // Domain-Cache
    // -------------------------------------------------

    private void invalidateDomainCache() {
        this.domainCustomer = null;
    }

    // -------------------------------------------------
    // Domain-Konvertierung
    // -------------------------------------------------

    public Customer getDomain() {
        if (domainCustomer == null) {
            Objects.requireNonNull(clientRef, "clientRef must not be null");

            CustomerStatus statusEnum;
            // A deleted record maps to DELETED whatever its stored status says.
            if (deleted) {
                statusEnum = CustomerStatus.DELETED;
            } else {
                try {
                    // Trims and uppercases before parsing, so " active " gives ACTIVE; text that
                    // names no enum constant also falls back to ACTIVE instead of failing.
                    statusEnum = CustomerStatus.valueOf((status != null ? status : "ACTIVE").trim().toUpperCase());
                } catch (Exception ex) {
                    statusEnum = CustomerStatus.ACTIVE;
                }
            }

            domainCustomer = Customer.ofFull(
                    serverId,
                    clientRef, // non null
                    firstName,
                    lastName,
                    email,
                    phone,
                    addressLine,
                    city,
                    zipCode,
                    note,
                    statusEnum,
                    null,
                    updatedAt,
                    (version != null ? version : 0)
            );
        }
        return domainCustomer;
    }

    public CustomerLocal withDomain(Customer domain) {
        Objects.requireNonNull(domain);
        // Caches the given object without checking it against local fields; only the server id and
        // client reference are copied back, and clientRef is replaced even if one already exists.
        this.domainCustomer = domain;

        this.serverId = domain.id();
        this.clientRef = domain.clientRef();
        return this;
    }

    // -------------------------------------------------
    // Dirty / Delete
    // -------------------------------------------------

    public void markDirty() {
        this.dirty = true;
        // Any edit clears a recorded conflict, so getConflictState() returns NONE until a conflict
        // is recorded again.
        this.syncError = null;
        this.conflictType = null;
    }

    public void markDeleted() {
        this.deleted = true;
        this.dirty = true;
        // Does not call markDirty(), so an existing sync error and conflict survive the deletion
        // mark.
        invalidateDomainCache();
    }

    public boolean needsSync() {
        return dirty;
    }

    public void markSynced() {
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    /**
     * Markiert diese Entity mit einem terminalen Konflikt, aus dem der Nutzer
     * nicht automatisch herauskommt. Allfaellige Retry-Vorsaetze werden konsequent
     * entfernt.
     */
    public void markTerminalConflict(String reason, String details) {
        // With dirty cleared, needsSync() and canRetryLater() are false and getConflictState()
        // reports BLOCKING.
        this.dirty = false;
        this.conflictType = reason;
        this.syncError = details;
    }

    @Override
    public boolean canRename() {
        // Returns false for every customer, whatever its state.
        return false;
    }

    @Override
    public boolean canDiscardLocal() {
        // Delegates to isTerminalConflict() inherited from ConflictAware.
        return isTerminalConflict();
    }

    @Override
    public boolean canRetryLater() {
        // True only for a dirty record with a recorded conflict, the same case getConflictState()
        // reports as RETRYING.
        return dirty && conflictType != null;
    }

    @Override
    public ConflictState getConflictState() {
        if (conflictType == null) return ConflictState.NONE;
        return dirty ? ConflictState.RETRYING : ConflictState.BLOCKING;
    }

    @Override
    public EntityKind getEntityKind() {
        return EntityKind.CUSTOMER;
    }

    @Override
    public Long getLocalId() {
        return localId;
    }

    @Override
    public String getDisplayName() {
        // Example: first "A", last null gives "A"; first null, last "B" gives " B" with a leading
        // space; both null give "".
        return (firstName != null ? firstName : "")
                + (lastName != null ? " " + lastName : "");
    }

    // -------------------------------------------------
    // Getter & Setter
    // -------------------------------------------------

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
        invalidateDomainCache();
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(ClientEntityRef ref) {
        // Write-once: after a reference is set, later calls are ignored.
        if (this.clientRef != null) return;
        this.clientRef = ref;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Each contact setter follows the same order: store the value, call markDirty(), then drop the
     * cached domain object so getDomain() reflects the change.
     */
    public void setFirstName(String v) {
        this.firstName = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String v) {
        this.lastName = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String v) {
        this.email = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String v) {
        this.phone = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String v) {
        this.status = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(String v) {
        this.addressLine = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getCity() {
        return city;
    }

    public void setCity(String v) {
        this.city = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String v) {
        this.zipCode = v;
        markDirty();
        invalidateDomainCache();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String v) {
        this.note = v;
        markDirty();
        invalidateDomainCache();
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime ts) {
        // Timestamp and version changes refresh the domain object but do not mark the record
        // dirty.
        this.updatedAt = ts;
        invalidateDomainCache();
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer v) {
        this.version = v;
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

    @Override
    public Integer getLocalVersion() {
        // Reports the same version field that getDomain() passes to the domain object.
        return getVersion();
    }

    @Override
    public Integer getServerVersion() {
        // No separate server version is stored
        return null;
    }

    public void setSyncError(String v) {
        this.syncError = v;
    }

    @Override
    public ConflictType getConflictType() {
        // Blank text counts as no conflict; unknown text, such as a lowercase name, becomes
        // UNEXPECTED_ERROR because valueOf is case-sensitive.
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
        // Unlike markSynced(), leaves dirty as it is, so a pending change stays pending.
        this.syncError = null;
        this.conflictType = null;
    }

    // -------------------------------------------------
    // equals / hashCode / toString
    // -------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomerLocal that)) return false;
        // Identity is the local database id alone; two instances with null localId are equal.
        return Objects.equals(localId, that.localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localId);
    }

    @Override
    public String toString() {
        // Returns the same text as getDisplayName().
        return (firstName != null ? firstName : "")
                + (lastName != null ? " " + lastName : "");
    }
}
