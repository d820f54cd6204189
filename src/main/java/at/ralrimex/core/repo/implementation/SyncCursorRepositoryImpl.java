/*
 * Keeps one sync cursor per SyncScope in the sync_state table, keyed by the enum constant's name
 * and stored as ISO-8601 text. getCursor returns the stored time, or the start of the Unix epoch
 * in UTC when the scope has none. updateCursor only moves a cursor forward, and findAll lists
 * every stored cursor. Connections are closed after each call only when the provider reports no
 * transaction connection.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.SyncCursorState;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.SyncCursorRepository;
import at.ralrimex.core.sync.util.SyncScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class SyncCursorRepositoryImpl implements SyncCursorRepository {

    private final SQLiteDataSourceProvider provider;

    public SyncCursorRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public OffsetDateTime getCursor(SyncScope scope) {

        String sql = """
            SELECT last_sync_at
            FROM sync_state
            WHERE scope = ?
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try {
            try (PreparedStatement ps = c.prepareStatement(sql)) {

                ps.setString(1, scope.name());

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return OffsetDateTime.parse(rs.getString("last_sync_at"));
                    }
                }

                // With no row for this scope, the cursor starts at the Unix epoch in UTC, so the
                // first sync treats every record as newer.
                return OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to load sync cursor", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void updateCursor(SyncScope scope, OffsetDateTime timestamp) {

        // A null timestamp leaves the cursor unchanged and opens no connection.
        if (timestamp == null) return;

        // julianday turns both stored texts into day numbers, so offsets are compared as instants
        // and not as text. If the new value is not later than the stored one, the stored value
        // stays. For example, a stored 100.5 against an incoming 100.2 keeps 100.5.
        String sql = """
        INSERT INTO sync_state(scope, last_sync_at)
        VALUES (?, ?)
        ON CONFLICT(scope)
        DO UPDATE SET last_sync_at =
            CASE
                WHEN julianday(excluded.last_sync_at) > julianday(sync_state.last_sync_at)
                THEN excluded.last_sync_at
                ELSE sync_state.last_sync_at
            END
    """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setString(1, scope.name());
            ps.setString(2, timestamp.toString());

            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("Failed to update sync cursor", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public List<SyncCursorState> findAll() {
        String sql = """
        SELECT scope, last_sync_at
        FROM sync_state
        ORDER BY scope
    """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<SyncCursorState> rows = new ArrayList<>();
            // Every stored scope must be the name of a SyncScope constant; otherwise valueOf
            // throws and the whole load fails as Failed to load all sync cursors.
            while (rs.next()) {
                rows.add(new SyncCursorState(
                        SyncScope.valueOf(rs.getString("scope")),
                        OffsetDateTime.parse(rs.getString("last_sync_at"))
                ));
            }
            return rows;

        } catch (Exception e) {
            throw new RuntimeException("Failed to load all sync cursors", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }
}
