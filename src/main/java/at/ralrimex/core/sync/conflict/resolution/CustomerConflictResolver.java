/*
 * Resolves sync conflicts for customers by passing each decision to CustomerService. discard drops
 * the local changes, retryLater defers them, and entityKind reports the kind of entity this
 * resolver handles.
 */
package at.ralrimex.core.sync.conflict.resolution;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.sync.conflict.ConflictResolver;
import at.ralrimex.core.sync.conflict.EntityKind;

import java.util.Objects;

public class CustomerConflictResolver implements ConflictResolver<CustomerLocal> {

    private final CustomerService customerService;

    public CustomerConflictResolver(CustomerService customerService) {
        // Fails at construction on a null service, so no later call reaches a null reference.
        this.customerService = Objects.requireNonNull(customerService);
    }

    @Override
    public EntityKind entityKind() {
        return EntityKind.CUSTOMER;
    }

    @Override
    public void discard(CustomerLocal entity) {
        customerService.discardLocalChanges(entity);
    }

    @Override
    public void retryLater(CustomerLocal entity) {
        customerService.retryLater(entity);
    }
}
