/*
 * Declares storage for local orders, split into writes (insert returning the stored order, update,
 * hard delete) and reads: single lookups by local id, server id, client reference or latest open
 * order, several list variants, dirty and conflicting orders, and an active count.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.OrderLocal;

import java.util.List;

public interface OrderLocalRepository {

    // ================= WRITE =================

    OrderLocal insert(OrderLocal order);

    void update(OrderLocal order);

    void deleteHard(Long localId);

    // ================= READ =================

    OrderLocal findByLocalId(Long localId);

    OrderLocal findByServerId(Long serverId);

    OrderLocal findByClientRef(String clientRef);

    OrderLocal findLatestOpenOrder();

    List<OrderLocal> findAllActive();

    List<OrderLocal> findAll();

    List<OrderLocal> findAllForOverview();

    List<OrderLocal> findDirty();

    List<OrderLocal> findConflicts();

    long countActive();
}
