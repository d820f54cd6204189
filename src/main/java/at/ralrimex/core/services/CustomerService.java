/*
 * Creates, edits, soft-deletes, lists and searches local customers and resolves their sync
 * conflicts. Every write goes through the repository's single save method. Create and update trim
 * optional text to null, stamp updatedAt in UTC, mark the record dirty and raise
 * SyncSignal.markDirty. Conflict handling either re-queues a conflicted customer when
 * canRetryLater allows it or marks it synced, then notifies ConflictEventBus listeners.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictProvider;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.util.SyncSignal;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;

public class CustomerService implements ConflictProvider {

    private final CustomerLocalRepository customerRepo;

    public CustomerService(CustomerLocalRepository customerRepo) {
        this.customerRepo = Objects.requireNonNull(customerRepo);
    }

    /**
     * Legt einen neuen Kunden lokal an und markiert ihn für den Sync.
     */
    public CustomerLocal createCustomer(String firstName,
                                        String lastName,
                                        String email,
                                        String phone,
                                        String status,
                                        String addressLine,
                                        String city,
                                        String zipCode,
                                        String note) {

        // Names are checked before anything is built, so a blank first or last name throws and
        // nothing is saved. status is passed as given, while every other field goes through
        // trimOrNull.
        validateBasicNames(firstName, lastName);

        // Neuer lokaler Datensatz
        CustomerLocal local = CustomerLocal.newLocal(
                trimOrNull(firstName),
                trimOrNull(lastName),
                trimOrNull(email),
                trimOrNull(phone),
                status,
                trimOrNull(addressLine),
                trimOrNull(city),
                trimOrNull(zipCode),
                trimOrNull(note)
        );

        local.markDirty();
        local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        SyncSignal.markDirty();

        return customerRepo.save(local);
    }

    /**
     * Updates an existing local customer.
     */
    public CustomerLocal updateCustomer(CustomerLocal local,
                                        String firstName,
                                        String lastName,
                                        String email,
                                        String phone,
                                        String status,
                                        String addressLine,
                                        String city,
                                        String zipCode,
                                        String note) {

        // Only a customer with a local id can be updated; null or an unsaved object throws
        // IllegalArgumentException before any field changes.
        if (local == null || local.getLocalId() == null) {
            throw new IllegalArgumentException("Ungültiger Kunde.");
        }

        validateBasicNames(firstName, lastName);

        // Update fields
        local.setFirstName(trimOrNull(firstName));
        local.setLastName(trimOrNull(lastName));
        local.setEmail(trimOrNull(email));
        local.setPhone(trimOrNull(phone));
        local.setStatus(status);
        local.setAddressLine(trimOrNull(addressLine));
        local.setCity(trimOrNull(city));
        local.setZipCode(trimOrNull(zipCode));
        local.setNote(trimOrNull(note));

        local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        local.markDirty();
        SyncSignal.markDirty();

        return customerRepo.save(local);
    }

    /**
     * Soft-delete: der Datensatz wird nur als gelöscht markiert.
     */
    public void deleteCustomer(CustomerLocal local) {
        if (local == null) return;

        local.markDeleted();
        customerRepo.save(local);
        SyncSignal.markDirty();
    }

    public List<CustomerLocal> listCustomers() {
        return customerRepo.findAllActive();
    }

    public List<CustomerLocal> searchCustomers(String query, int limit) {
        // A null or blank query returns the whole active list and ignores limit. Other queries are
        // passed on untrimmed, so " anna" is searched with its leading space.
        if (query == null || query.isBlank()) {
            return listCustomers();
        }
        return customerRepo.search(query, limit);
    }

    /**
     * Declares the checked SQLException although the repository method declares none, so every
     * caller must still catch or rethrow it.
     */
    public CustomerLocal findByServerId(Long serverId) throws SQLException {
        return customerRepo.findByServerId(serverId);
    }

    public CustomerLocal findByLocalId(Long localId) {
        return customerRepo.findByLocalId(localId);
    }

    public long countLocal() {
        return customerRepo.countActive();
    }

    public String getDisplayNameByLocalId(Long localId) {
        // If findByLocalId returns null for an unknown id, calling getDisplayName on it throws
        // NullPointerException.
        return findByLocalId(localId).getDisplayName();
    }

    // ------------------------
    // Helpers
    // ------------------------

    private void validateBasicNames(String first, String last) {
        if (first == null || first.isBlank()) {
            throw new IllegalArgumentException("Vorname darf nicht leer sein.");
        }
        if (last == null || last.isBlank()) {
            throw new IllegalArgumentException("Nachname darf nicht leer sein.");
        }
    }

    private String trimOrNull(String s) {
        // Maps null, empty and whitespace-only input to null and trims the rest, e.g. " 1010 "
        // becomes "1010" and "   " becomes null.
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    // =========================
    // Konflikt-Handling
    // =========================

    public void retryLater(CustomerLocal local) {
        // Returns silently for null, for a customer without a conflict, and when canRetryLater
        // refuses; callers get no sign of which case applied.
        if (local == null) return;
        if (!local.hasConflict()) return;
        if (!local.canRetryLater()) {
            return;
        }

        local.clearSyncProblem();
        local.markDirty();

        customerRepo.save(local);
        SyncSignal.markDirty();
        ConflictEventBus.fireConflictsChanged();
    }

    public void discardLocalChanges(CustomerLocal local) {
        // Unlike retryLater, there is no conflict check: markSynced is applied to any non-null
        // customer, and no sync signal is raised.
        if (local == null) return;

        local.markSynced();
        customerRepo.save(local);
        ConflictEventBus.fireConflictsChanged();
    }

    @Override
    public List<ConflictAware> findConflicts() {
        return List.copyOf(customerRepo.findConflicts());
    }
}
