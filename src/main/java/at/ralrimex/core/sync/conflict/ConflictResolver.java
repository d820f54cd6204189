/*
 * Per-kind strategy for discarding or deferring conflicts; rename throws unless an implementation
 * overrides it.
 */
package at.ralrimex.core.sync.conflict;

public interface ConflictResolver<T extends ConflictAware> {

    EntityKind entityKind();

    void discard(T entity);

    void retryLater(T entity);

    default void rename(T entity, String newName) {
        throw new UnsupportedOperationException("Rename not supported");
    }
}
