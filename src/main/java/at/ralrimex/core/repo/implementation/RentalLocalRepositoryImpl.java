/*
 * Stores rental records in the SQLite table rentals_local and tracks, per rental, the flags that
 * drive syncing (dirty, deleted, sync_error, conflict_type, version). Each public method gets a
 * connection from the shared provider, runs one statement and closes the connection afterwards
 * only when the provider reports no transaction connection. Writes go through bind, which turns a
 * RentalLocal into sixteen positional parameters, and reads go through map, which rebuilds one
 * through hydrateFromDb. Timestamps are stored as ISO text and parsed back on read. getLastSyncAt
 * and setLastSyncAt use the same sync_state table as SyncCursorRepositoryImpl.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentalLocalRepositoryImpl implements RentalLocalRepository {

    /**
     * Source of connections; its transaction state decides whether each method closes the
     * connection it used.
     */
    private final SQLiteDataSourceProvider db;
    private static final Logger log = LoggerFactory.getLogger(RentalLocalRepositoryImpl.class);

    /**
     * The provider is kept as given and used by every query.
     */
    public RentalLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.db = provider;
    }

    // ========================================================
    // INSERT
    // ========================================================
    @Override
    public RentalLocal insert(RentalLocal r) {

        final String sql = """
            INSERT INTO rentals_local
            (server_id, client_ref, customer_local_id,
             created_by_server_id,
             checkout_date, due_date, return_date,
             status, notes, updated_at, version, dirty, deleted,
             sync_error, conflict_type, pending_return_date)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        log.debug("INSERT rentalLocal: {}", r);

        // This connection is closed in the finally block only when close is true, so a connection
        // the provider holds for a transaction stays open for that transaction's later statements.
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        // RETURN_GENERATED_KEYS asks the driver for the new local_id, which the table assigns
        // rather than bind.
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // bind fills parameters 1 to 16 in the same order as the column list above.
            bind(ps, r);
            ps.executeUpdate();

            // The generated key is written into the object that was passed in, so the caller's
            // reference and the return value are the same instance. If no key comes back, the row
            // is still inserted and r keeps its previous localId.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    r.setLocalId(keys.getLong(1));
                } else {
                    System.out.println("Failed to retrieve generated local_id for rental: " + r);
                }
            }

            return r;

        } catch (Exception e) {
            log.error("SQLite INSERT failed for rentalLocal={}",
                    r, e);
            throw new RuntimeException("Insert rental failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ========================================================
    // UPDATE
    // ========================================================
    @Override
    public void update(RentalLocal r) {

        final String sql = """
            UPDATE rentals_local SET
                server_id=?, client_ref=?, customer_local_id=?,
                created_by_server_id=?,
                checkout_date=?, due_date=?, return_date=?,
                status=?, notes=?,
                updated_at=?, version=?, dirty=?, deleted=?,
                sync_error=?, conflict_type=?, pending_return_date=?
            WHERE local_id=?
        """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        // The SET list repeats the INSERT column order, so the same bind call fills parameters 1
        // to 16 and local_id takes the 17th slot.
        try (PreparedStatement ps = c.prepareStatement(sql)) {

            bind(ps, r);
            // If no row has this local_id, executeUpdate changes nothing and no error is raised.
            ps.setLong(17, r.getLocalId());

            log.debug(
                    "🧪 UPDATE rentalLocal localId={} draft={} dirty={}",
                    r.getLocalId(),
                    r.isDraft(),
                    r.isDirty()
            );

            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("Update rental failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ========================================================
    // FIND BY serverId / clientRef / localId
    // ========================================================
    @Override
    public RentalLocal findByServerId(Long serverId) {
        // A null key returns null without opening a connection.
        if (serverId == null) return null;
        return findOne("server_id", serverId);
    }

    @Override
    public RentalLocal findByClientRef(ClientEntityRef ref) {
        if (ref == null) return null;
        // The reference is matched through its string value, the same form bind writes into
        // client_ref.
        return findOne("client_ref", ref.value());
    }

    @Override
    public RentalLocal findByLocalId(Long localId) {
        if (localId == null) return null;
        return findOne("local_id", localId);
    }

    @Override
    public RentalLocal findOpenDraft() {

        // Picks the draft row updated most recently; `deleted = false` matches the 0 that
        // setBoolean stores for non-deleted rows.
        final String sql = """
        SELECT * FROM rentals_local
        WHERE status = 'DRAFT'
        AND deleted = false
        ORDER BY updated_at DESC
        LIMIT 1;
    """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // No open draft gives null rather than an exception.
            if (!rs.next()) return null;
            return map(rs);

        } catch (Exception e) {
            throw new RuntimeException("Find open draft rental failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Shared single-row lookup. The column name is placed into the SQL text, so it must be a
     * column name; the three finders pass only fixed names, while the value is bound as a
     * parameter.
     */
    private RentalLocal findOne(String column, Object value) {

        // LIMIT 1 with no ORDER BY returns one matching row without promising which one if several
        // match.
        String sql = "SELECT * FROM rentals_local WHERE " + column + " = ? LIMIT 1";

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setObject(1, value);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }

        } catch (Exception e) {
            throw new RuntimeException("Find rental failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ========================================================
    // SYNC HELPERS
    // ========================================================
    @Override
    public List<RentalLocal> findDirty() {
        // Rows with dirty set to 1 by a write or by markDeleted are the ones returned here.
        return findList("dirty = 1");
    }

    @Override
    public List<RentalLocal> findConflicts() {
        // NULL, empty and whitespace-only conflict types all count as no conflict, so only a real
        // enum name stored by bind selects a row.
        return findList("conflict_type IS NOT NULL AND TRIM(conflict_type) <> ''");
    }

    /**
     * The where fragment is placed into the SQL text unbound; callers pass constant conditions
     * only. No matching row gives an empty list.
     */
    private List<RentalLocal> findList(String where) {
        String sql = "SELECT * FROM rentals_local WHERE " + where;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<RentalLocal> list = new ArrayList<>();
            while (rs.next()) {
                list.add(map(rs));
            }
            return list;

        } catch (Exception e) {
            throw new RuntimeException("List rentals failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public OffsetDateTime getLastSyncAt(String scope) {

        // The scope is used as a plain string key here, while SyncCursorRepositoryImpl uses enum
        // names on the same table.
        String sql = "SELECT last_sync_at FROM sync_state WHERE scope = ?";

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setString(1, scope);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return OffsetDateTime.parse(rs.getString(1));
                }
            }

            // erster Sync → sehr alter Zeitpunkt
            return OffsetDateTime.parse("1970-01-01T00:00:00Z");

        } catch (Exception e) {
            throw new RuntimeException("getLastSyncAt failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void setLastSyncAt(String scope, OffsetDateTime serverTime) {

        // Upsert keyed on scope: the first call inserts a row and later calls overwrite
        // last_sync_at unconditionally, even with an earlier time.
        String sql = """
        INSERT INTO sync_state(scope, last_sync_at)
        VALUES (?, ?)
        ON CONFLICT(scope)
        DO UPDATE SET last_sync_at = excluded.last_sync_at
    """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setString(1, scope);
            // The time is stored as ISO text so getLastSyncAt can parse it back; a null serverTime
            // fails here and is rethrown as setLastSyncAt failed.
            ps.setString(2, serverTime.toString());
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("setLastSyncAt failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void markDeleted(long localId) {
        // Soft delete: the row stays, and dirty=1 makes findDirty return it; countActive and
        // findAllActive skip it because of deleted = 0.
        String sql = "UPDATE rentals_local SET deleted=1, dirty=1 WHERE local_id=?";

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("markDeleted failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void markClean(RentalLocal r) {

        // Resets the row to synced state by clearing dirty and both error fields, which removes it
        // from findDirty and findConflicts; other columns stay as they are.
        String sql = """
        UPDATE rentals_local
        SET dirty = 0,
            sync_error = NULL,
            conflict_type = NULL
        WHERE local_id = ?
    """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setLong(1, r.getLocalId());
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("markClean failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void deleteHard(Long localId) {
        // Removes the row outright, so unlike markDeleted it leaves nothing for findDirty to pick
        // up.
        String sql = "DELETE FROM rentals_local WHERE local_id=?";

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setLong(1, localId);
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("Hard delete failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public long countActive() {
        // Counts only rows with status exactly ACTIVE that are not soft-deleted.
        return countWhere("deleted = 0 AND status = 'ACTIVE'");
    }

    @Override
    public List<RentalLocal> findAllActive() {
        return findList("deleted = 0 AND status = 'ACTIVE'");
    }

    @Override
    public List<RentalLocal> findAll() {

        // Returns every row, including deleted ones and all statuses, with the latest updated_at
        // first and ties broken by the higher local_id.
        String sql = """
        SELECT *
        FROM rentals_local
        ORDER BY updated_at DESC, local_id DESC
    """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<RentalLocal> list = new ArrayList<>();
            while (rs.next()) {
                list.add(map(rs));
            }

            return list;

        } catch (Exception e) {
            throw new RuntimeException(
                    "findAll rentals failed: " + e.getMessage(), e
            );
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    private long countWhere(String where) {
        String sql = "SELECT COUNT(*) FROM rentals_local WHERE " + where;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // COUNT(*) always yields one row; the 0 branch applies only if none comes back.
            return rs.next() ? rs.getLong(1) : 0;

        } catch (Exception e) {
            throw new RuntimeException("count failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ========================================================
    // MAPPING / BINDING
    // ========================================================

    private void bind(PreparedStatement ps, RentalLocal r) throws Exception {
        // setObject keeps a null server id as SQL NULL, which map reads back as null.
        ps.setObject(1, r.getServerId());
        ps.setString(2, r.getClientRef() != null ? r.getClientRef().value() : null);
        ps.setObject(3, r.getCustomerLocalId());

        // created_by_server_id is always written as a number through setLong.
        ps.setLong(4, r.getCreatedByServerId());

        // Checkout and due dates are required: they are converted to text without a null check,
        // and map parses them without one.
        ps.setString(5, r.getCheckoutDate().toString());
        ps.setString(6, r.getDueDate().toString());
        ps.setString(7, r.getReturnDate() != null ? r.getReturnDate().toString() : null);

        ps.setString(8, r.getStatus());
        ps.setString(9, r.getNotes());

        OffsetDateTime ts = r.getUpdatedAt();
        // A missing updated_at is written as the current UTC time, but r itself keeps null until
        // it is read back.
        if (ts == null) ts = OffsetDateTime.now(ZoneOffset.UTC);
        ps.setString(10, ts.toString());

        // A null version is stored as 0.
        ps.setInt(11, r.getVersion() != null ? r.getVersion() : 0);
        // Booleans are stored as 1 and 0, which the queries compare against with dirty = 1 and
        // deleted = 0.
        ps.setBoolean(12, r.isDirty());
        ps.setBoolean(13, r.isDeleted());

        ps.setString(14, r.getSyncError());
        // The conflict is stored by enum name, which is the non-blank text that findConflicts
        // looks for.
        ps.setString(15, r.getConflictType() != null ? r.getConflictType().name() : null);
        ps.setString(16, r.getPendingReturnDate() != null ? r.getPendingReturnDate().toString() : null);
    }

    private RentalLocal map(ResultSet rs) throws Exception {
        RentalLocal r = new RentalLocal();

        // getLong returns 0 for SQL NULL, so the column is checked with getObject first to keep
        // null distinct from 0.
        Long customerLocalId = rs.getObject("customer_local_id") != null
                ? rs.getLong("customer_local_id")
                : null;

        // Column order here must match the hydrateFromDb signature; checkout_date, due_date and
        // updated_at are parsed without null checks, so rows written by bind always have them.
        r.hydrateFromDb(
                rs.getLong("local_id"),
                rs.getObject("server_id") != null ? rs.getLong("server_id") : null,
                rs.getString("client_ref") != null ? ClientEntityRef.of(rs.getString("client_ref")) : null,

                customerLocalId,

                rs.getLong("created_by_server_id"),

                OffsetDateTime.parse(rs.getString("checkout_date")),
                OffsetDateTime.parse(rs.getString("due_date")),
                rs.getString("return_date") != null ? OffsetDateTime.parse(rs.getString("return_date")) : null,

                rs.getString("status"),
                rs.getString("notes"),
                OffsetDateTime.parse(rs.getString("updated_at")),
                rs.getInt("version"),
                rs.getBoolean("dirty"),
                rs.getBoolean("deleted"),

                rs.getString("sync_error"),
                rs.getString("conflict_type"),
                rs.getString("pending_return_date") != null ? OffsetDateTime.parse(rs.getString("pending_return_date")) : null
        );

        return r;
    }
}
