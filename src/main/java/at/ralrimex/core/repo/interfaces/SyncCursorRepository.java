package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.SyncCursorState;
import at.ralrimex.core.sync.util.SyncScope;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Cursors are keyed by the SyncScope type, whereas several entity repositories key their last-sync
 * timestamps by String.
 */
public interface SyncCursorRepository {

    /**
     * Liest den Cursor für einen Scope.
     */
    OffsetDateTime getCursor(SyncScope scope);

    /**
     * Aktualisiert oder legt den Cursor für einen Scope an.
     */
    void updateCursor(SyncScope scope, OffsetDateTime cursor);

    /**
     * Liefert alle gespeicherten Cursor-Stände.
     */
    List<SyncCursorState> findAll();
}
