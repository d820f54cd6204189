/*
 * Declares storage for local categories, grouped into sync lookups (update-time maximum, dirty
 * rows, server id), lookups and writes used by CategoryService, marking a record clean, and
 * conflict lookups.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.CategoryLocal;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

public interface CategoryLocalRepository {

    // =========================
    // Server-Sync / Cursor / Dirty
    // =========================
    OffsetDateTime findMaxUpdatedAt();
    List<CategoryLocal> findDirty();
    /**
     * Returns Optional, while findByLocalId and findByClientRef return the record directly, so
     * callers handle a missing category differently per method.
     */
    Optional<CategoryLocal> findByServerId(Long serverId);

    // =========================
    // Normale Fachlogik / UI
    // =========================
    Optional<CategoryLocal> findByName(String name);
    CategoryLocal findByLocalId(Long localId);
    List<CategoryLocal> findAll();
    CategoryLocal insert(CategoryLocal category);
    void update(CategoryLocal category);

    // =========================
    // Sync-spezifische Kategorie
    // =========================
    void markClean(CategoryLocal category);

    // =========================
    // Konflikt-Handling
    // =========================
    CategoryLocal findByClientRef(String clientRef);
    List<CategoryLocal> findConflicts();
}
