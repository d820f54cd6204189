/*
 * Stores and loads CategoryLocal rows in the SQLite table categories_local over JDBC, using
 * connections from SQLiteDataSourceProvider. Every method that runs SQL asks the provider for a
 * connection and closes it only when no transaction connection is bound to the current thread, so
 * calls made inside a transaction share one connection and leave it open. Reads go through
 * queryList, which binds at most one parameter and turns each row into a CategoryLocal with map.
 * insert and update share bind for the eleven columns in COLUMNS order. SQL failures are rethrown
 * as unchecked exceptions that name the operation.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.CategoryLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class CategoryLocalRepositoryImpl implements CategoryLocalRepository {

    /**
     * The order here must match placeholder positions 1 to 11 in bind. local_id is left out
     * because insert lets SQLite generate it and update binds it separately at position 12.
     */
    private static final String COLUMNS = """
            server_id, client_ref, name, parent_server_id, parent_local_id,
            updated_at, version, dirty, deleted, sync_error, conflict_type""";

    private final SQLiteDataSourceProvider db;

    public CategoryLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.db = provider;
    }

    // =========================
    // Server-Sync / Cursor / Dirty
    // =========================

    @Override
    public OffsetDateTime findMaxUpdatedAt() {

        // Sorts by julianday, so rows compare by time instead of by raw text even when their
        // offsets differ. COALESCE turns an empty table into the empty string instead of returning
        // no value.
        final String sql = "SELECT COALESCE((SELECT updated_at FROM categories_local ORDER BY julianday(updated_at) DESC LIMIT 1), '') AS ts";

        Connection conn = db.getConnection();
        // This must be read right after getConnection: when a transaction connection is bound,
        // closing it here would end the caller's transaction.
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // A missing row gives null and an empty table gives the empty string. Both take the
            // epoch branch below.
            String ts = rs.next() ? rs.getString("ts") : null;

            // Falls back to the Unix epoch in UTC. Text not in ISO offset format makes
            // OffsetDateTime.parse throw a DateTimeParseException, which the SQLException handler
            // does not catch.
            return (ts == null || ts.isBlank())
                    ? OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
                    : OffsetDateTime.parse(ts);

        } catch (SQLException e) {

            throw new RuntimeException("findMaxUpdatedAt from categories_local failed", e);

        } finally {

            // Only a connection opened by this call is closed. Close errors are swallowed so they
            // cannot replace the result or the original exception.
            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public List<CategoryLocal> findDirty() {
        // deleted rows included: their DELETE mutation must be sent
        return queryList("SELECT * FROM categories_local WHERE dirty = 1 ORDER BY local_id", null, "findDirty");
    }

    @Override
    public Optional<CategoryLocal> findByServerId(Long serverId) {
        // A null id returns empty without querying; "server_id = NULL" would match no row in SQL
        // anyway.
        if (serverId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(
                queryOne("SELECT * FROM categories_local WHERE server_id = ? LIMIT 1", serverId, "findByServerId"));
    }

    // =========================
    // Normale Fachlogik / UI
    // =========================

    @Override
    public Optional<CategoryLocal> findByName(String name) {
        // The query skips soft-deleted rows. When several live rows share a name, the lowest
        // local_id wins.
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(queryOne(
                "SELECT * FROM categories_local WHERE name = ? AND deleted = 0 ORDER BY local_id LIMIT 1",
                name, "findByName"));
    }

    @Override
    public CategoryLocal findByLocalId(Long localId) {
        // Unlike the Optional finders, this returns null both for a null id and for no match.
        if (localId == null) {
            return null;
        }
        return queryOne("SELECT * FROM categories_local WHERE local_id = ? LIMIT 1", localId, "findByLocalId");
    }

    /**
     * NOCASE folds only ASCII letters when ordering, and local_id breaks ties between equal names.
     */
    @Override
    public List<CategoryLocal> findAll() {
        // deleted rows included: CategoryService filters them itself
        return queryList("SELECT * FROM categories_local ORDER BY name COLLATE NOCASE, local_id", null, "findAll");
    }

    @Override
    public CategoryLocal insert(CategoryLocal c) {

        final String sql = "INSERT INTO categories_local (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        // RETURN_GENERATED_KEYS lets the rowid that SQLite assigns to local_id be written back to
        // c.
        try (PreparedStatement ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            // bind can change c: a missing updatedAt is filled with the current UTC time before it
            // is stored.
            bind(ps, c);
            ps.executeUpdate();

            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If no key comes back, c keeps the localId it had before.
                if (keys.next()) {
                    c.setLocalId(keys.getLong(1));
                }
            }

        } catch (SQLException e) {

            // Any SQL error whose message contains "UNIQUE" is reported as a duplicate client_ref.
            // Every other error becomes the generic failure below.
            if (e.getMessage() != null && e.getMessage().contains("UNIQUE")) {
                throw new IllegalStateException("Duplicate categories_local.client_ref = " + c.getClientRef(), e);
            }

            throw new RuntimeException("Insert into categories_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }

        // Returns the same instance it was given, now carrying the generated localId.
        return c;
    }

    @Override
    public void update(CategoryLocal c) {

        // Every column is overwritten from the object, including dirty, deleted and conflict_type,
        // so the caller's flags are stored exactly as they are set.
        final String sql = """
            UPDATE categories_local
               SET server_id        = ?,
                   client_ref       = ?,
                   name             = ?,
                   parent_server_id = ?,
                   parent_local_id  = ?,
                   updated_at       = ?,
                   version          = ?,
                   dirty            = ?,
                   deleted          = ?,
                   sync_error       = ?,
                   conflict_type    = ?
             WHERE local_id         = ?
            """;

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            bind(ps, c);
            // c must already have a localId: a null would fail on unboxing into setLong before the
            // statement runs.
            ps.setLong(12, c.getLocalId());
            // If no row has this local_id, nothing changes and nothing is reported.
            ps.executeUpdate();

        } catch (SQLException e) {

            throw new RuntimeException("Update categories_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    // =========================
    // Sync-spezifische Kategorie
    // =========================

    @Override
    public void markClean(CategoryLocal category) {

        // A null category, or one with no localId, is ignored without touching the database.
        if (category == null || category.getLocalId() == null) {
            return;
        }

        // Only the stored flag is cleared; the passed object is not modified here, so its isDirty
        // still returns the old value.
        final String sql = "UPDATE categories_local SET dirty = 0 WHERE local_id = ?";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setLong(1, category.getLocalId());
            ps.executeUpdate();

        } catch (SQLException e) {

            throw new RuntimeException("markClean in categories_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    // =========================
    // Konflikt-Handling
    // =========================

    @Override
    public CategoryLocal findByClientRef(String clientRef) {
        // A null or blank ref returns null without querying. Otherwise the first row with that
        // client_ref is returned.
        if (clientRef == null || clientRef.isBlank()) {
            return null;
        }
        return queryOne("SELECT * FROM categories_local WHERE client_ref = ? LIMIT 1", clientRef, "findByClientRef");
    }

    @Override
    public List<CategoryLocal> findConflicts() {
        // Returns rows with a non-blank conflict_type that are not dirty. They are ordered by the
        // stored updated_at text, not by julianday as in findMaxUpdatedAt.
        return queryList("""
                SELECT * FROM categories_local
                WHERE conflict_type IS NOT NULL AND TRIM(conflict_type) <> '' AND dirty = 0
                ORDER BY updated_at DESC
                """, null, "findConflicts");
    }

    // =========================
    // Helpers
    // =========================

    private CategoryLocal queryOne(String sql, Object param, String op) {
        // The first mapped row or null. Callers pass queries with LIMIT 1, so at most one row is
        // mapped.
        List<CategoryLocal> rows = queryList(sql, param, op);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<CategoryLocal> queryList(String sql, Object param, String op) {

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            // A null param binds nothing, so this helper cannot bind SQL NULL. The public finders
            // check for null before calling it.
            if (param != null) {
                ps.setObject(1, param);
            }

            // try-with-resources closes the ResultSet and then the statement before the finally
            // block closes the connection.
            try (ResultSet rs = ps.executeQuery()) {

                List<CategoryLocal> result = new ArrayList<>();

                while (rs.next()) {
                    result.add(map(rs));
                }

                return result;
            }

        } catch (SQLException e) {

            // op is the caller's name, e.g. "findByName in categories_local failed".
            throw new RuntimeException(op + " in categories_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    private void bind(PreparedStatement ps, CategoryLocal c) throws SQLException {

        ps.setObject(1, c.getServerId());
        // The ref is stored as its plain string value; a null ref stays SQL NULL.
        ps.setString(2, c.getClientRef() == null ? null : c.getClientRef().value());
        ps.setString(3, c.getName());
        ps.setObject(4, c.getParentServerId());
        ps.setObject(5, c.getParentLocalId());

        OffsetDateTime ts = c.getUpdatedAt();

        // The filled-in time is also set on c, so the caller's object matches what was stored.
        if (ts == null) {
            ts = OffsetDateTime.now(ZoneOffset.UTC);
            c.setUpdatedAt(ts);
        }

        // Stored as ISO-8601 text from OffsetDateTime.toString, which map reads back with
        // OffsetDateTime.parse.
        ps.setString(6, ts.toString());
        // A null version is stored as 0.
        ps.setInt(7, c.getVersion() == null ? 0 : c.getVersion());
        ps.setInt(8, c.isDirty() ? 1 : 0);
        ps.setInt(9, c.isDeleted() ? 1 : 0);
        ps.setString(10, c.getSyncError());
        // The enum is stored by name. map hands that string back through setConflictType(String).
        ps.setString(11, c.getConflictType() == null ? null : c.getConflictType().name());
    }

    private CategoryLocal map(ResultSet rs) throws SQLException {

        String clientRef = rs.getString("client_ref");
        String updatedAt = rs.getString("updated_at");

        // full constructor: the setters of CategoryLocal would mark the row dirty
        CategoryLocal c = new CategoryLocal(
                rs.getLong("local_id"),
                nullableLong(rs, "server_id"),
                (clientRef == null || clientRef.isBlank()) ? null : ClientEntityRef.of(clientRef),
                rs.getString("name"),
                nullableLong(rs, "parent_server_id"),
                nullableLong(rs, "parent_local_id"),
                updatedAt == null ? null : OffsetDateTime.parse(updatedAt),
                rs.getInt("version"),
                rs.getInt("dirty") == 1,
                rs.getInt("deleted") == 1
        );

        // These two columns are set after construction because the constructor call above does not
        // take them.
        c.setSyncError(rs.getString("sync_error"));
        c.setConflictType(rs.getString("conflict_type"));

        return c;
    }

    /** NULL-safe: sqlite-jdbc's getObject(col, Long.class) throws on SQL NULL. */
    private static Long nullableLong(ResultSet rs, String column) throws SQLException {
        // getLong alone returns 0 for SQL NULL, so the getObject check is what tells a stored 0
        // apart from a missing value.
        return rs.getObject(column) == null ? null : rs.getLong(column);
    }
}
