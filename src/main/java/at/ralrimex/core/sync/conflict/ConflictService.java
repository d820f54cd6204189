/*
 * Gathers conflicts from every provider, in constructor order, into one immutable list.
 * countConflicts reruns the full collection on every call.
 */
package at.ralrimex.core.sync.conflict;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ConflictService {

    private final List<ConflictProvider> providers;

    public ConflictService(ConflictProvider... providers) {
        Objects.requireNonNull(providers, "providers must not be null");
        this.providers = List.of(providers);
    }

    public List<ConflictAware> findAllConflicts() {
        List<ConflictAware> all = new ArrayList<>();
        for (ConflictProvider provider : providers) {
            // A provider that throws is skipped and adds no entries, while the remaining providers
            // still contribute.
            try {
                List<ConflictAware> part = provider.findConflicts();
                if (part != null && !part.isEmpty()) {
                    all.addAll(part);
                }
            } catch (Exception ignored) {
            }
        }
        return List.copyOf(all);
    }

    public int countConflicts() {
        return findAllConflicts().size();
    }
}
