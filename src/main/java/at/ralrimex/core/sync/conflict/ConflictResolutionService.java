/*
 * Routes a conflict action (discard, retry later or rename) to the resolver registered for the
 * entity's kind, then fires a conflicts-changed event. Callers can check supports first; an
 * unknown kind makes the action throw IllegalStateException before any event fires.
 */
package at.ralrimex.core.sync.conflict;

import at.ralrimex.core.sync.event.ConflictEventBus;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConflictResolutionService {

    private final Map<EntityKind, ConflictResolver<?>> resolvers;

    public ConflictResolutionService(List<ConflictResolver<?>> resolvers) {
        // Collectors.toMap throws IllegalStateException if two resolvers report the same kind, so
        // each kind may have only one resolver.
        this.resolvers = resolvers.stream()
                .collect(Collectors.toMap(ConflictResolver::entityKind, r -> r));
    }

    public boolean supports(ConflictAware entity) {
        return entity != null
                && entity.getEntityKind() != null
                && resolvers.containsKey(entity.getEntityKind());
    }

    public void discard(ConflictAware entity) {
        resolver(entity).discard(entity);
        // The event fires only if the resolver returns normally.
        ConflictEventBus.fireConflictsChanged();
    }

    public void retryLater(ConflictAware entity) {
        resolver(entity).retryLater(entity);
        ConflictEventBus.fireConflictsChanged();
    }

    public void rename(ConflictAware entity, String newName) {
        resolver(entity).rename(entity, newName);
        ConflictEventBus.fireConflictsChanged();
    }

    @SuppressWarnings("unchecked")
    private <T extends ConflictAware> ConflictResolver<T> resolver(ConflictAware entity) {
        ConflictResolver<?> resolver = resolvers.get(entity.getEntityKind());
        if (resolver == null) {
            throw new IllegalStateException("No resolver for " + entity.getEntityKind());
        }
        return (ConflictResolver<T>) resolver;
    }

}
