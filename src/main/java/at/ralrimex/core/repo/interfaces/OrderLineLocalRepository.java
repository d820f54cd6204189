/*
 * Declares storage for local order lines: insert, update and hard delete, lookups by local id,
 * server id and client reference, per-order lists (all or dirty only), per-order line counts, a
 * lookup by order and product unit, and all dirty lines.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.OrderLineLocal;

import java.util.List;

public interface OrderLineLocalRepository {

    OrderLineLocal insert(OrderLineLocal line);

    void update(OrderLineLocal line);

    void deleteHard(Long localId);

    OrderLineLocal findByLocalId(Long localId);

    OrderLineLocal findByServerId(Long serverId);

    OrderLineLocal findByClientRef(String clientRef);

    List<OrderLineLocal> findByOrderLocalId(Long orderLocalId);

    List<OrderLineLocal> findDirtyByOrderLocalId(Long orderLocalId);

    int countPreparedLines(Long orderLocalId);

    int countTotalLines(Long orderLocalId);

    OrderLineLocal findActiveByOrderAndUnit(Long orderLocalId, Long productUnitLocalId);

    List<OrderLineLocal> findDirty();

}
