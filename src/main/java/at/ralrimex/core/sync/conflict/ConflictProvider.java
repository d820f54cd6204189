/*
 * Supplies one source's conflicted entities; ConflictService merges results from all providers.
 */
package at.ralrimex.core.sync.conflict;

import java.util.List;

public interface ConflictProvider {
    List<ConflictAware> findConflicts();
}
