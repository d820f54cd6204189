/*
 * Static registry of the order and order-line repositories for sync mapping. init installs both
 * after checking each for null. requireOrderByLocalId resolves an order header or throws, and
 * findLinesByOrderLocalId fetches that order's lines by the same local id.
 */
package at.ralrimex.core.sync.context;

import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;

import java.util.List;

public final class OrderSyncContext {

    private static OrderLocalRepository orderRepo;
    private static OrderLineLocalRepository orderLineRepo;

    private OrderSyncContext() {}

    /**
     * Both checks come before both assignments, so a null argument leaves the previously installed
     * repositories in place.
     */
    public static void init(OrderLocalRepository repo, OrderLineLocalRepository lineRepo) {
        if (repo == null) throw new IllegalArgumentException("repo must not be null");
        if (lineRepo == null) throw new IllegalArgumentException("lineRepo must not be null");
        orderRepo = repo;
        orderLineRepo = lineRepo;
    }

    public static OrderLocal requireOrderByLocalId(Long localId) {
        if (localId == null) throw new IllegalArgumentException("localId must not be null");
        if (orderRepo == null) throw new IllegalStateException("OrderSyncContext not initialized. Call init(...) before sync mapping.");

        OrderLocal order = orderRepo.findByLocalId(localId);
        if (order == null) throw new IllegalStateException("No OrderLocal found for localId=" + localId);
        return order;
    }

    /**
     * Takes the order's local id, as requireOrderByLocalId does. The list comes straight from the
     * repository with no not-found check, so what an order without lines returns is up to the
     * repository.
     */
    public static List<OrderLineLocal> findLinesByOrderLocalId(Long localId) {
        if (localId == null) throw new IllegalArgumentException("localId must not be null");
        if (orderLineRepo == null) throw new IllegalStateException("OrderSyncContext not initialized. Call init(...) before sync mapping.");
        return orderLineRepo.findByOrderLocalId(localId);
    }

    public static void clear() {
        orderRepo = null;
        orderLineRepo = null;
    }
}
