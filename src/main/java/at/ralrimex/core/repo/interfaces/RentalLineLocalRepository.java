/*
 * Declares storage for local rental lines: a per-rental listing and bulk hard delete, dirty lines,
 * an insert that returns nothing, update, single hard delete, and lookups by client reference,
 * server id and local id.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.util.List;

public interface RentalLineLocalRepository {

    List<RentalLineLocal> findByRentalLocalId(Long rentalLocalId);

    List<RentalLineLocal> findDirty();

    void insert(RentalLineLocal line);

    void update(RentalLineLocal line);

    void deleteHard(Long localId);

    RentalLineLocal findByClientRef(ClientEntityRef clientRef);

    RentalLineLocal findByServerId(Long serverId);

    void deleteHardByRentalLocalId(Long rentalLocalId);

    RentalLineLocal findByLocalId(Long localId);
}
