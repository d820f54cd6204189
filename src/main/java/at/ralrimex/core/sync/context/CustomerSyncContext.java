/*
 * Keeps the customer repository in a static field for sync mapping. init stores it, the lookups
 * resolve customers by local id (strict) or server id (lenient), and clear drops it. Any lookup
 * that reaches the repository throws IllegalStateException until init has run.
 */
package at.ralrimex.core.sync.context;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;

public final class CustomerSyncContext {

    private static CustomerLocalRepository customerRepo;

    private CustomerSyncContext() {}


    public static void init(CustomerLocalRepository repo) {
        if (repo == null) {
            throw new IllegalArgumentException("customerRepo must not be null");
        }
        customerRepo = repo;
    }

    /**
     * A null id or a missing row throws, so a returned customer is never null.
     */
    public static CustomerLocal requireCustomerByLocalId(Long localId) {
        if (localId == null) {
            throw new IllegalArgumentException("localId must not be null");
        }
        ensureInitialized();

        CustomerLocal customer = customerRepo.findByLocalId(localId);
        if (customer == null) {
            throw new IllegalStateException("No CustomerLocal found for localId=" + localId);
        }
        return customer;
    }

    /**
     * A null server id returns null before the initialization check, so it succeeds even on an
     * uninitialized context; otherwise the repository result, null included, is returned
     * unchanged.
     */
    public static CustomerLocal findCustomerByServerId(Long serverId) {
        if (serverId == null) {
            return null;
        }
        ensureInitialized();
        return customerRepo.findByServerId(serverId);
    }

    public static void clear() {
        customerRepo = null;
    }

    private static void ensureInitialized() {
        if (customerRepo == null) {
            throw new IllegalStateException(
                    "CustomerSyncContext not initialized. Call CustomerSyncContext.init(...) before sync mapping."
            );
        }
    }
}
