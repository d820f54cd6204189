/*
 * Adapts ProductService to the resolver contract for PRODUCT conflicts. Discard, retry later and
 * rename each delegate to a single ProductService call, so all persistence happens inside those
 * calls.
 */
package at.ralrimex.core.sync.conflict.resolution;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.sync.conflict.ConflictResolver;
import at.ralrimex.core.sync.conflict.EntityKind;

import java.util.Objects;

public class ProductConflictResolver implements ConflictResolver<ProductLocal> {

    private final ProductService productService;

    public ProductConflictResolver(ProductService productService) {
        this.productService = Objects.requireNonNull(productService);
    }

    @Override
    public EntityKind entityKind() {
        return EntityKind.PRODUCT;
    }

    @Override
    public void discard(ProductLocal entity) {
        productService.discardLocalChanges(entity);
    }

    @Override
    public void retryLater(ProductLocal entity) {
        productService.retryLater(entity);
    }

    @Override
    public void rename(ProductLocal entity, String newName) {
        // Overriding rename replaces the interface default, which throws
        // UnsupportedOperationException.
        productService.renameAndRetry(entity, newName);
    }
}
