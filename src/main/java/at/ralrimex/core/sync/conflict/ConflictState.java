/*
 * States an entity reports through ConflictAware.getConflictState.
 */
package at.ralrimex.core.sync.conflict;

public enum ConflictState {
    NONE,
    BLOCKING,
    RETRYING
}
