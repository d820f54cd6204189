/*
 * Keeps one last-sync timestamp per sync scope in the cursor repository. ALL is refused as a scope
 * for reads and writes, and null cursors are never written. computeNextCursor takes the latest of
 * the current cursor and a set of update timestamps, and advanceCursorFromUpdates stores that
 * result.
 */
package at.ralrimex.core.sync.manager;

import at.ralrimex.core.models.SyncCursorState;
import at.ralrimex.core.repo.interfaces.SyncCursorRepository;
import at.ralrimex.core.sync.util.SyncScope;

import java.time.OffsetDateTime;
import java.util.List;

public class SyncCursorManager {

	private final SyncCursorRepository repository;

	public SyncCursorManager(SyncCursorRepository repository) {
		this.repository = repository;
	}

	/* ================= Cursor access ================= */

	public OffsetDateTime getCursor(SyncScope scope) {
		if (scope == SyncScope.ALL) {
			throw new IllegalArgumentException("ALL is not a cursor scope");
		}
		return repository.getCursor(scope);
	}

	public void advanceCursor(SyncScope scope, OffsetDateTime newCursor) {
		if (scope == SyncScope.ALL) {
			throw new IllegalArgumentException("ALL is not a cursor scope");
		}

		// A null cursor leaves the stored value unchanged instead of clearing it.
		if (newCursor == null) return;

		repository.updateCursor(scope, newCursor);
	}

	public void advanceCursorFromUpdates(
			SyncScope scope,
			OffsetDateTime currentCursor,
			Iterable<OffsetDateTime> updatedAts
	) {
		OffsetDateTime next =
				computeNextCursor(currentCursor, updatedAts);

		advanceCursor(scope, next);
	}

	/**
	 * Keeps the latest timestamp and skips nulls; for example, a cursor of 10:00 with updates
	 * [09:00, null, 11:00] gives 11:00, and with no later updates the current cursor is returned
	 * as is.
	 */
	public OffsetDateTime computeNextCursor(OffsetDateTime currentCursor,	Iterable<OffsetDateTime> updatedAts) {
		OffsetDateTime cursor = currentCursor;

		for (OffsetDateTime ts : updatedAts) {
			if (ts != null && ts.isAfter(cursor)) {
				cursor = ts;
			}
		}

		return cursor;
	}

	/* ================= Queries / Diagnostics ================= */

	public OffsetDateTime getLatestCursor() {
		// Starts at MIN, so MIN is returned when no scope has a stored cursor.
		OffsetDateTime latest = OffsetDateTime.MIN;

		for (SyncScope scope : SyncScope.values()) {
			if (scope == SyncScope.ALL) continue;

			OffsetDateTime ts = repository.getCursor(scope);
			if (ts != null && ts.isAfter(latest)) {
				latest = ts;
			}
		}
		return latest;
	}

	public List<SyncCursorState> findAllCursors() {
		return repository.findAll();
	}
}
