/*
 * Declares storage for local customers. A single save method serves CustomerService's create,
 * update, soft delete and conflict handling, next to active-only lists, search and count, and sync
 * lookups by dirty state, server id, client reference and update time.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;
import java.util.List;

public interface CustomerLocalRepository {
    // UPSERTING / BASIC CRUD
    CustomerLocal save(CustomerLocal customer);

    // UI SEARCH / LISTS
    List<CustomerLocal> findAllActive();

    List<CustomerLocal> search(String query, int limit);

    long countActive();

    // SYNC: outbound + inbound
    List<CustomerLocal> findDirty();

    CustomerLocal findByServerId(Long serverId);

    CustomerLocal findByClientRef(String clientRef);

    OffsetDateTime findMaxUpdatedAt();

    void markClean(CustomerLocal customer);

    void markDeleted(long localId);

    /**
     * Overloads the String variant above; a bare null argument matches both and does not compile.
     */
    CustomerLocal findByClientRef(ClientEntityRef clientRef);

    // =========================
    // Konflikt-Handling
    // =========================
    List<CustomerLocal> findConflicts();
    void deleteHard(Long localId);
    CustomerLocal findByLocalId(Long localId);
}
