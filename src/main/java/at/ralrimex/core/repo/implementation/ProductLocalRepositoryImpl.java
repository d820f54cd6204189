/*
 * Persists product records in the SQLite table products_local and keeps per-scope sync timestamps
 * in sync_state, using plain JDBC statements. Every public method gets a connection from the
 * shared SQLiteDataSourceProvider, runs one statement and wraps any failure in a RuntimeException.
 * It closes the connection only when the provider reports no transaction connection. Writes go
 * through bind, which fixes the order of the fifteen column parameters, and reads go through map,
 * which rebuilds a ProductLocal from a row. The dirty, deleted and conflict_type columns track
 * sync state: markDeleted sets dirty, markClean clears it, and findDirty and findConflicts read
 * those flags back.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class ProductLocalRepositoryImpl implements ProductLocalRepository {

    /**
     * Source of every connection used here; whether a transaction connection is active decides if
     * each method closes what it gets.
     */
    private final SQLiteDataSourceProvider db;

    public ProductLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.db = provider;
    }

    @Override
    public ProductLocal insert(ProductLocal p) {

        final String sql = """
    INSERT INTO products_local
    (server_id, client_ref, name, description,
     category_id, category_name, status,
     serialized, barcode, updated_at, version, dirty, deleted,
     sync_error, conflict_type)
    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
""";

        Connection conn = db.getConnection();
        // When hasTxConnection is true the connection is left open, so its lifetime stays with the
        // provider; otherwise this call owns it and closes it in finally.
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps =
                     conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            // bind fills parameters 1 to 15 in the same order as the column list above, so a
            // column added here must also be added to bind and to the update statement.
            bind(ps, p);
            ps.executeUpdate();

            // The generated key is the new local_id; if the driver returns no key, the object
            // keeps whatever localId it had. The same instance is returned, now carrying the id
            // and any updatedAt that bind filled in.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    p.setLocalId(keys.getLong(1));
                }
            }
            return p;

        } catch (Exception e) {
            // Any SQL or mapping error is rethrown unchecked with the cause attached, so callers
            // get no checked exceptions from this repository.
            throw new RuntimeException("ProductLocal insert failed", e);

        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void update(ProductLocal p) {

        final String sql = """
    UPDATE products_local SET
        server_id=?, client_ref=?, name=?, description=?,
        category_id=?, category_name=?, status=?,
        serialized=?, barcode=?, updated_at=?, version=?, dirty=?, deleted=?,
        sync_error=?, conflict_type=?
    WHERE local_id=?
""";

        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            // Parameter 16 is the WHERE key, placed after the fifteen bound by bind; an update
            // that matches no local_id changes nothing and raises no error.
            bind(ps, p);
            ps.setLong(16, p.getLocalId());
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal Update failed", e);

        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public ProductLocal findByServerId(Long serverId) {
        // A null id returns null without touching the database, the same result as a missing row.
        if (serverId == null) return null;

        // LIMIT 1 makes this return only the first matching row if several share a server_id.
        String sql = "SELECT * FROM products_local WHERE server_id = ? LIMIT 1";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, serverId);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("findByServerId failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public ProductLocal findByLocalId(Long localId) {
        if (localId == null) return null;

        String sql = "SELECT * FROM products_local WHERE local_id = ? LIMIT 1";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, localId);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findByLocalId failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public ProductLocal findByClientRef(ClientEntityRef clientRef) {
        if (clientRef == null) return null;

        String sql = "SELECT * FROM products_local WHERE client_ref = ? LIMIT 1";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The reference is matched by its string value, the same form bind writes into
            // client_ref.
            ps.setString(1, clientRef.value());

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findByClientRef failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public List<ProductLocal> findDirty() {

        // Rows marked by markDeleted are included here, because it sets dirty=1 as well as
        // deleted=1.
        final String sql = "SELECT * FROM products_local WHERE dirty = 1";

        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<ProductLocal> list = new ArrayList<>();
            while (rs.next()) list.add(map(rs));
            return list;

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findDirty failed", e);

        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public OffsetDateTime findMaxUpdatedAt() {
        // Ordering by julianday compares the ISO text as points in time, so values with different
        // offsets still sort correctly. On an empty table COALESCE yields an empty string, which
        // is turned into the Unix epoch in UTC below.
        final String sql = "SELECT COALESCE((SELECT updated_at FROM products_local ORDER BY julianday(updated_at) DESC LIMIT 1), '') AS ts";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            String ts = rs.getString("ts");
            return (ts == null || ts.isBlank())
                    ? OffsetDateTime.of(1970,1,1,0,0,0,0, ZoneOffset.UTC)
                    : OffsetDateTime.parse(ts);

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findMaxUpdatedAt failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public OffsetDateTime getLastSyncAt(String scope) {
        final String sql = "SELECT last_sync_at FROM sync_state WHERE scope = ?";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, scope);
            try (ResultSet rs = ps.executeQuery()) {
                // Values are stored by setLastSyncAt as OffsetDateTime.toString, so they parse
                // back here. A scope with no row gets the epoch, which makes a first sync start
                // from the beginning.
                if (rs.next()) return OffsetDateTime.parse(rs.getString(1));
                return OffsetDateTime.parse("1970-01-01T00:00:00Z");
            }
        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.getLastSyncAt failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void setLastSyncAt(String scope, OffsetDateTime serverTime) {
        // Upsert keyed on scope: the first call inserts, later calls overwrite last_sync_at. In
        // SQLite, ON CONFLICT(scope) needs a unique constraint or index on scope.
        final String sql = """
    INSERT INTO sync_state(scope, last_sync_at)
    VALUES (?, ?)
    ON CONFLICT(scope)
    DO UPDATE SET last_sync_at = excluded.last_sync_at
""";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, scope);
            // Stored as ISO-8601 text, for example 2000-01-01T12:00Z, the format that
            // getLastSyncAt parses.
            ps.setString(2, serverTime.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.setLastSyncAt failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public long count() {

        // Counts every row, including ones with deleted=1 or status DELETED; countAvailable
        // excludes those.
        String sql = "SELECT COUNT(*) FROM products_local";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            return rs.getLong(1);

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal count failed", e);
        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public long countAvailable() {

        // Both conditions must hold. A row whose status is NULL is also left out, because
        // comparing NULL with != yields NULL in SQL, not true.
        final String sql = """
    SELECT COUNT(*)
    FROM products_local
    WHERE status != 'DELETED' AND deleted = 0
""";

        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            return rs.getLong(1);

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal countAvailable failed", e);
        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public List<String> getAllCategories() {
        // DISTINCT removes repeated names and NULLs are skipped. With no ORDER BY, the order of
        // the list is whatever SQLite returns.
        String sql = "SELECT DISTINCT category_name FROM products_local WHERE category_name IS NOT NULL";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException("ProductLocal getAllCategories failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public List<ProductLocal> filter(String search, String category, String status, String sort) {
        // The base query already hides soft-deleted rows. Each optional filter appends one
        // placeholder, and its value is added to params in the same order, so index i in params
        // binds to placeholder i+1.
        StringBuilder sql = new StringBuilder(
                "    SELECT * FROM products_local WHERE status != 'DELETED' AND deleted = 0\n");

        List<Object> params = new ArrayList<>();

        // Suche
        if (search != null && !search.isBlank()) {
            sql.append(" AND name LIKE ?");
            // The search text is wrapped in % wildcards for a substring match, so any % or _ typed
            // by the user also act as wildcards.
            params.add("%" + search + "%");
        }

        // The literal "ALLE", in any letter case, or a null value means no category filter is
        // applied; the same rule holds for status below.
        if (category != null && !"ALLE".equalsIgnoreCase(category)) {
            sql.append(" AND category_name = ?");
            params.add(category);
        }

        if (status != null && !"ALLE".equalsIgnoreCase(status)) {
            sql.append(" AND status = ?");
            params.add(status);
        }

        sql.append(" ORDER BY ");
        // Only fixed column names reach the SQL text, and any unknown label falls back to
        // local_id. Example: search "bolt", category "Tools", status "ALLE", sort "Name" gives
        // "... AND name LIKE ? AND category_name = ? ORDER BY name" with params ["%bolt%",
        // "Tools"].
        String orderColumn = switch (sort) {
            case "Name" -> "name";
            case "Kategorie" -> "category_name";
            case "Status" -> "status";
            default -> "local_id";
        };
        sql.append(orderColumn);

        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }

            List<ProductLocal> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
            return list;

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.filter failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }


    @Override
    public void markDeleted(long localId) {

        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        // This is a soft delete: the row stays, and setting dirty=1 puts it into findDirty so the
        // deletion can be picked up as a pending change.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE products_local SET deleted=1, dirty=1 WHERE local_id=?")) {

            ps.setLong(1, localId);
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.markDeleted failed", e);

        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void markClean(ProductLocal p) {

        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        // Only the dirty flag is cleared. Every other column, including sync_error and
        // conflict_type, stays as it was, so a clean row with a conflict_type becomes visible to
        // findConflicts.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE products_local SET dirty=0 WHERE local_id=?")) {

            ps.setLong(1, p.getLocalId());
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.markClean failed", e);

        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void deleteHard(Long localId) {
        // Removes the row outright, unlike markDeleted, so it no longer appears in findDirty or
        // any other query.
        String sql = "DELETE FROM products_local WHERE local_id = ?";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("ProductLocal Hard Delete failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public List<ProductLocal> findConflicts() {
        // Only rows with a non-blank conflict_type and no pending local change are returned,
        // newest first. The sort is on the updated_at text, not on julianday as in
        // findMaxUpdatedAt.
        final String sql = """
    SELECT * FROM products_local
    WHERE conflict_type IS NOT NULL AND TRIM(conflict_type) <> '' AND dirty = 0
    ORDER BY updated_at DESC
""";
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<ProductLocal> conflicts = new ArrayList<>();
            while (rs.next()) conflicts.add(map(rs));
            return conflicts;

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findConflicts failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public List<ProductLocal> findAll () {
        // Includes soft-deleted rows, with the highest local_id first.
        final String sql = """
                    SELECT * FROM products_local
                    ORDER BY local_id DESC
                """;
        Connection conn = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<ProductLocal> products = new ArrayList<>();
            while (rs.next()) products.add(map(rs));
            return products;

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findAll failed", e);
        } finally {
            if (close) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    // -----------------------------
    // Helpers
    // -----------------------------

    private void bind(PreparedStatement ps, ProductLocal p) throws Exception {

        // setObject keeps a null server id as SQL NULL, which the primitive setLong could not
        // express.
        ps.setObject(1, p.getServerId());

        ps.setString(2, p.getClientRef() != null ? p.getClientRef().value() : null);

        ps.setString(3, p.getName());
        ps.setString(4, p.getDescription());
        ps.setObject(5, p.getCategoryId());
        ps.setString(6, p.getCategoryName());
        ps.setString(7, p.getStatus());

        ps.setBoolean(8, p.isSerialized());
        ps.setString(9, p.getBarcode());

        // A missing timestamp is replaced with the current UTC time and written back to the
        // object, so the caller's instance matches what was stored.
        OffsetDateTime ts = p.getUpdatedAt();
        if (ts == null) {
            ts = OffsetDateTime.now(ZoneOffset.UTC);
            p.setUpdatedAt(ts);
        }
        ps.setString(10, ts.toString());

        Integer ver = p.getVersion();
        // A null version is stored as 0, so the version column always receives a number from this
        // method.
        if (ver == null) ver = 0; // info: sicherheit
        ps.setInt(11, ver);

        ps.setBoolean(12, p.isDirty());
        ps.setBoolean(13, p.isDeleted());

        ps.setString(14, p.getSyncError());
        // The conflict type is stored by its enum name, or NULL when absent; map reads that text
        // back through setConflictType.
        ps.setString(15, p.getConflictType() != null ? p.getConflictType().name() : null);
    }

    private ProductLocal map(ResultSet rs) throws Exception {

        ProductLocal p = new ProductLocal();

        // local_id is read with getLong, so a NULL would arrive as 0; the other nullable numeric
        // columns below use getObject to keep null distinct from 0.
        p.setLocalId(rs.getLong("local_id"));

        Object rawId = rs.getObject("server_id");
        // SQLite may return the integer as Integer or Long, so the value goes through Number
        // before longValue.
        p.setServerId(rawId == null ? null : ((Number) rawId).longValue());

        String ref = rs.getString("client_ref");
        if (ref != null) {
            p.setClientRef(ClientEntityRef.of(ref));
        }

        p.setName(rs.getString("name"));
        p.setDescription(rs.getString("description"));

        Object catIdRaw = rs.getObject("category_id");
        p.setCategoryId(catIdRaw == null ? null : ((Number) catIdRaw).longValue());

        p.setCategoryName(rs.getString("category_name"));
        p.setStatus(rs.getString("status"));

        p.setSerialized(rs.getBoolean("serialized"));
        p.setBarcode(rs.getString("barcode"));

        String ts = rs.getString("updated_at");
        // A row without updated_at gets the current UTC time at read time, so repeated reads of
        // such a row can produce different timestamps.
        p.setUpdatedAt(ts == null
                ? OffsetDateTime.now(ZoneOffset.UTC)
                : OffsetDateTime.parse(ts));

        // getInt returns 0 for a NULL version, matching the default that bind writes.
        p.setVersion(rs.getInt("version"));

        p.setDirty(rs.getBoolean("dirty"));
        p.setDeleted(rs.getBoolean("deleted"));
        p.setSyncError(rs.getString("sync_error"));
        p.setConflictType(rs.getString("conflict_type"));

        return p;
    }
}
