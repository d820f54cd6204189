/*
 * Declares storage for local rentals: per-scope last-sync timestamps, dirty and conflicting
 * rentals, lookups by server id, client reference and local id, insert, update, soft and hard
 * delete, marking clean, active count and lists, and the open-draft lookup.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;
import java.util.List;

public interface RentalLocalRepository {

    OffsetDateTime getLastSyncAt(String scope);
    void setLastSyncAt(String scope, OffsetDateTime ts);

    List<RentalLocal> findDirty();
    List<RentalLocal> findConflicts();

    RentalLocal findByServerId(Long serverId);
    RentalLocal findByClientRef(ClientEntityRef clientRef);

    RentalLocal findByLocalId(Long localId);

    RentalLocal insert(RentalLocal rental);

    void update(RentalLocal rental);

    void markDeleted(long localId);

    void markClean(RentalLocal rental);

    void deleteHard(Long localId);

    long countActive();

    List<RentalLocal> findAllActive();

    List<RentalLocal> findAll();

    RentalLocal findOpenDraft();
}
