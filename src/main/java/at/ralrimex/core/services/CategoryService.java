/*
 * Serves category reads and edits on top of CategoryLocalRepository. List reads load every row
 * with findAll and filter in memory; all but findAllRaw drop deleted categories, and some also
 * drop those without a server id and sort by name ignoring case. create, rename, changeParent and
 * delete change the passed object, store it with insert or update and raise SyncSignal.markDirty.
 * Conflict handling either accepts the server state or re-queues the record as dirty, then
 * notifies ConflictEventBus.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.repo.interfaces.CategoryLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictProvider;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.util.SyncSignal;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class CategoryService implements ConflictProvider {

    private final CategoryLocalRepository repo;

    public CategoryService(CategoryLocalRepository repo) {
        this.repo = Objects.requireNonNull(repo);
    }

    // =========================
    // Read
    // =========================

    public List<CategoryLocal> findAllRaw() {
        // inklusive gelöschter Kategorien
        return repo.findAll();
    }

    public List<CategoryLocal> findAllActive() {
        // UI-sichtbar (ohne Löschungen)
        return repo.findAll().stream()
                .filter(c -> !c.isDeleted())
                .toList();
    }
    /**
     * Keeps non-deleted categories that already have a server id, ordered by name ignoring case,
     * e.g. "beta", "Alpha", "gamma" become Alpha, beta, gamma. CASE_INSENSITIVE_ORDER throws
     * NullPointerException on a null name.
     */
    public List<CategoryLocal> findAllServerBackedSorted() {
        return repo.findAll().stream()
                .filter(c -> !c.isDeleted())
                .filter(c -> c.getServerId() != null)
                .sorted(Comparator.comparing(CategoryLocal::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /** Alphabetisch sortiert (case-insensitive), ohne Löschungen. */
    public List<CategoryLocal> findAllActiveSorted() {
        return repo.findAll().stream()
                .filter(c -> !c.isDeleted())
                .sorted(Comparator.comparing(CategoryLocal::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public CategoryLocal findByName(String name) {
        // Null or blank names return null without a repository call; other names are trimmed
        // first, so "  Tools " is looked up as "Tools".
        if (name == null || name.isBlank()) return null;
        return repo.findByName(name.trim()).orElse(null);
    }

    public CategoryLocal findByServerId(Long serverId) {
        if (serverId == null) return null;
        return repo.findByServerId(serverId).orElse(null);
    }

    /**
     * Liefert die serverId zum Kategorienamen
     * (oder null, wenn der Name unbekannt oder die Kategorie noch nicht synchronisiert ist).
     */
    public Long findServerIdByName(String name) {
        // Reuses findByName, so a blank name, an unknown name and a category without a server id
        // all give null and cannot be told apart.
        CategoryLocal c = findByName(name);
        return c != null ? c.getServerId() : null;
    }

    public List<String> findAllNamesSorted() {
        return findAllActiveSorted().stream()
                .map(CategoryLocal::getName)
                .filter(n -> n != null && !n.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    // =========================
    // Create / Update / Delete
    // =========================

    public CategoryLocal create(String name, CategoryLocal parent) {
        requireName(name);
        // The parent is linked by both its local id and its server id; an unsynced parent passes a
        // null server id, and a null parent leaves both links null.
        CategoryLocal c = CategoryLocal.newLocal(
                name.trim(),
                parent != null ? parent.getLocalId() : null,
                parent != null ? parent.getServerId() : null
        );
        SyncSignal.markDirty();
        return repo.insert(c);
    }

    public void rename(CategoryLocal category, String newName) {
        Objects.requireNonNull(category, "category must not be null");
        requireName(newName);
        category.setName(newName.trim());
        repo.update(category);
        SyncSignal.markDirty();
    }

    public void changeParent(CategoryLocal category, CategoryLocal newParent) {
        Objects.requireNonNull(category, "category must not be null");
        // Both parent links are taken from the same object so they stay consistent; a null parent
        // clears both.
        category.setParentLocalId(newParent != null ? newParent.getLocalId() : null);
        category.setParentServerId(newParent != null ? newParent.getServerId() : null);
        repo.update(category);
        SyncSignal.markDirty();
    }

    public void delete(CategoryLocal category) {
        Objects.requireNonNull(category, "category must not be null");
        // Soft delete: the row stays stored with its deleted flag, so findAllRaw still returns it
        // while the other list reads hide it.
        category.markDeleted();
        repo.update(category);
        SyncSignal.markDirty();
    }

    private void requireName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Category name must not be blank.");
        }
    }

    // =========================
    // Konflikt-Handling
    // =========================

    public void discardLocalChanges(CategoryLocal local) {
        Objects.requireNonNull(local);

        // Takes the server state for this category and stores it; unlike retryLater, no sync
        // signal is raised.
        local.resolveConflictAcceptServer();
        repo.update(local);
        ConflictEventBus.fireConflictsChanged();
    }

    public void retryLater(CategoryLocal local) {
        Objects.requireNonNull(local);

        // The sync problem is cleared before marking dirty, so the record is stored again as a
        // pending change.
        local.clearSyncProblem();
        local.markDirty();
        repo.update(local);
        SyncSignal.markDirty();
        ConflictEventBus.fireConflictsChanged();
    }

    @Override
    public List<ConflictAware> findConflicts() {
        // List.copyOf widens List<CategoryLocal> to List<ConflictAware> and returns an
        // unmodifiable copy; it throws NullPointerException on a null element.
        return List.copyOf(repo.findConflicts());
    }

    public CategoryLocal findByLocalId(Long localId) {
        Objects.requireNonNull(localId, "local id must not be null");
        return repo.findByLocalId(localId);
    }
}
