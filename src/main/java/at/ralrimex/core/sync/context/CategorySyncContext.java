/*
 * Holds one process-wide category repository in a static field, so sync mapping code can resolve a
 * category by its local id without being handed the repository. init must run before any lookup,
 * and clear resets the context to its uninitialized state.
 */
package at.ralrimex.core.sync.context;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.repo.interfaces.CategoryLocalRepository;

public final class CategorySyncContext {
    private static CategoryLocalRepository categoryRepo;

    private CategorySyncContext() {
    }

    /**
     * The argument is not checked, so passing null leaves the context as clear() would.
     */
    public static void init(CategoryLocalRepository repo) {
        categoryRepo = repo;
    }

    public static CategoryLocal requireCategoryByLocalId(Long localId) {
        if (localId == null) {
            throw new IllegalArgumentException("localId must not be null");
        }
        if (categoryRepo == null) {
            throw new IllegalStateException("CategorySyncContext not initialized");
        }

        CategoryLocal c = categoryRepo.findByLocalId(localId);
        if (c == null) {
            throw new IllegalStateException("No CategoryLocal found for localId=" + localId);
        }
        return c;
    }

    public static void clear() {
        categoryRepo = null;
    }
}
