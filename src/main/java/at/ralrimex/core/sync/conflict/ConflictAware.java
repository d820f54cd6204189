package at.ralrimex.core.sync.conflict;

import at.ralrimex.domain.sync.kernel.ConflictType;

public interface ConflictAware {

    EntityKind getEntityKind();

    Long getLocalId();

    String getDisplayName();

    ConflictType getConflictType();

    String getSyncError();

    /**
     * Null by default, for kinds that keep no version numbers.
     */
    default Integer getLocalVersion() {
        return null;
    }

    default Integer getServerVersion() {
        return null;
    }

    /**
     * Any non-null type counts, terminal or not.
     */
    default boolean hasConflict() {
        return getConflictType() != null;
    }

    /**
     * Only these three types are terminal. Any other type, and null, give false. Calling equals on
     * the constant keeps a null type from throwing.
     */
    default boolean isTerminalConflict() {
        ConflictType t = getConflictType();
        return ConflictType.DUPLICATE_NAME.equals(t)
                || ConflictType.UNEXPECTED_ERROR.equals(t)
                || ConflictType.VERSION_MISMATCH.equals(t);
    }

    ConflictState getConflictState();

    /**
     * Special resolution capability for domains that support renaming before retrying.
     * Default false.
     */
    default boolean canRename() {
        return false;
    }


    /**
     * Whether local data may be discarded in favour of the server state.
     * Default false.
     */
    default boolean canDiscardLocal() {
        return false;
    }

    /**
     * Whether the conflict may be retried later without user input.
     * Default false.
     */
    default boolean canRetryLater() {
        return false;
    }


}
