/*
 * Stores and reads order rows in the SQLite table orders_local over JDBC. Every method takes a
 * connection from the provider and closes it afterwards only when the provider reports no
 * transaction connection, so calls made inside a transaction leave that connection open. Writes
 * bind every column by position, while reads go through queryOne or queryList, which turn each row
 * into an OrderLocal via map, toLong and parseTs. Timestamps are written as OffsetDateTime text
 * and parsed back from it, and each failure is rethrown as a RuntimeException whose message names
 * the operation.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class OrderLocalRepositoryImpl implements OrderLocalRepository {

    /**
     * Source of connections and of the transaction flag that decides whether a method may close
     * the connection it used.
     */
    private final SQLiteDataSourceProvider db;

    public OrderLocalRepositoryImpl(SQLiteDataSourceProvider db) {
        this.db = db;
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    @Override
    public OrderLocal insert(OrderLocal order) {

        final String sql = """
            INSERT INTO orders_local
            (
                server_id,
                client_ref,
                customer_local_id,
                created_by_server_id,
                location_id,
                title,
                external_reference,
                expected_pickup_at,
                status,
                notes,
                updated_at,
                version,
                assigned_device_id,
                assigned_location_id,
                dirty,
                deleted,
                sync_error,
                conflict_type
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        Connection c = db.getConnection();
        // Checked before any work, so a connection belonging to an active transaction stays open
        // for the steps that follow in that transaction.
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps =
                     c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setObject(1, order.getServerId());
            // The reference is stored as its plain string value, and a missing reference stays SQL
            // NULL so lookups by client_ref never match it.
            ps.setString(2, order.getClientRef() != null
                    ? order.getClientRef().value()
                    : null);
            ps.setObject(3, order.getCustomerLocalId());
            ps.setObject(4, order.getCreatedByServerId());
            ps.setObject(5, order.getLocationId());
            ps.setString(6, order.getTitle());
            ps.setString(7, order.getExternalReference());
            // Stored as OffsetDateTime text, which parseTs reads back; the text must keep its
            // offset for that to work.
            ps.setString(8, order.getExpectedPickupAt() != null
                    ? order.getExpectedPickupAt().toString()
                    : null);
            ps.setString(9, order.getStatus());
            ps.setString(10, order.getNotes());
            // A missing timestamp is filled with the current UTC time only in the row; the order
            // object's own updatedAt stays null until it is read back.
            ps.setString(11, order.getUpdatedAt() != null
                    ? order.getUpdatedAt().toString()
                    : OffsetDateTime.now(ZoneOffset.UTC).toString());
            // A null version is written as 0, the same default map applies when reading a NULL
            // version.
            ps.setInt(12, order.getVersion() != null ? order.getVersion() : 0);
            ps.setObject(13, order.getAssignedDeviceId());
            ps.setObject(14, order.getAssignedLocationId());
            // The flags are stored as 0 or 1, which is what the WHERE clauses dirty = 1 and
            // deleted = 0 compare against.
            ps.setBoolean(15, order.isDirty());
            ps.setBoolean(16, order.isDeleted());
            ps.setString(17, order.getSyncError());
            ps.setString(18, order.getConflictTypeRaw());

            ps.executeUpdate();

            // The new row's key is copied into the order, and the same instance is returned; if
            // the driver returns no key, localId is left as it was.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    order.setLocalId(keys.getLong(1));
                }
            }

            return order;

        } catch (Exception e) {
            throw new RuntimeException("OrderLocal insert failed", e);
        } finally {
            // Errors while closing are dropped so they cannot hide the result or the exception
            // already on its way out.
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void update(OrderLocal order) {

        // The column order differs from insert: the assigned ids come before updated_at, and the
        // indexes bound below follow this SQL, not the insert.
        final String sql = """
            UPDATE orders_local
            SET
                server_id = ?,
                client_ref = ?,
                customer_local_id = ?,
                created_by_server_id = ?,
                location_id = ?,
                title = ?,
                external_reference = ?,
                expected_pickup_at = ?,
                status = ?,
                notes = ?,
                assigned_device_id = ?,
                assigned_location_id = ?,
                updated_at = ?,
                version = ?,
                dirty = ?,
                deleted = ?,
                sync_error = ?,
                conflict_type = ?
            WHERE local_id = ?
        """;

        // execUpdate owns the connection handling and wraps any exception from binding or
        // execution with the given message.
        execUpdate(sql, ps -> {
            ps.setObject(1, order.getServerId());
            ps.setString(2, order.getClientRef() != null
                    ? order.getClientRef().value()
                    : null);
            ps.setObject(3, order.getCustomerLocalId());
            ps.setObject(4, order.getCreatedByServerId());
            ps.setObject(5, order.getLocationId());
            ps.setString(6, order.getTitle());
            ps.setString(7, order.getExternalReference());
            ps.setString(8, order.getExpectedPickupAt() != null
                    ? order.getExpectedPickupAt().toString()
                    : null);
            ps.setString(9, order.getStatus());
            ps.setString(10, order.getNotes());
            ps.setObject(11, order.getAssignedDeviceId());
            ps.setObject(12, order.getAssignedLocationId());
            // As in insert, the fallback time goes only into the row, not into the order object.
            ps.setString(13, order.getUpdatedAt() != null
                    ? order.getUpdatedAt().toString()
                    : OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setInt(14, order.getVersion() != null ? order.getVersion() : 0);
            ps.setBoolean(15, order.isDirty());
            ps.setBoolean(16, order.isDeleted());
            ps.setString(17, order.getSyncError());
            ps.setString(18, order.getConflictTypeRaw());
            // The whole row is overwritten from the object; the affected-row count is discarded,
            // so an unknown localId passes silently.
            ps.setLong(19, order.getLocalIdValue());
        }, "OrderLocal update failed");
    }

    @Override
    public void deleteHard(Long localId) {
        // Removes the row outright, unlike the deleted flag, so the row disappears from every
        // query including findAll.
        final String sql = "DELETE FROM orders_local WHERE local_id = ?";

        // setLong unboxes localId, so a null id fails inside the binder and surfaces as the
        // wrapped RuntimeException.
        execUpdate(sql,
                ps -> ps.setLong(1, localId),
                "OrderLocal hard delete failed");
    }

    // -------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------

    @Override
    public OrderLocal findByLocalId(Long localId) {
        // Returns null when no row has this id.
        final String sql = """
            SELECT * FROM orders_local
            WHERE local_id = ?
            LIMIT 1
        """;
        return queryOne(sql, localId);
    }

    @Override
    public OrderLocal findByServerId(Long serverId) {
        final String sql = """
            SELECT * FROM orders_local
            WHERE server_id = ?
            LIMIT 1
        """;
        return queryOne(sql, serverId);
    }

    @Override
    public OrderLocal findByClientRef(String clientRef) {
        // Exact string match on the stored reference value.
        final String sql = """
            SELECT * FROM orders_local
            WHERE client_ref = ?
            LIMIT 1
        """;
        return queryOne(sql, clientRef);
    }

    @Override
    public OrderLocal findLatestOpenOrder() {
        // Of the three open statuses, the row with the greatest updated_at wins; null is returned
        // when none qualifies.
        final String sql = """
            SELECT *
            FROM orders_local
            WHERE deleted = 0
              AND status IN ('OPEN', 'IN_PREPARATION', 'READY_FOR_PICKUP')
            ORDER BY updated_at DESC
            LIMIT 1
        """;
        return queryOne(sql);
    }

    @Override
    public List<OrderLocal> findAllActive() {
        // A row with a NULL status is also left out, because NULL NOT IN (...) is not true in SQL.
        final String sql = """
            SELECT *
            FROM orders_local
            WHERE deleted = 0
              AND status NOT IN ('CANCELLED', 'CONVERTED')
            ORDER BY updated_at DESC
        """;
        return queryList(sql);
    }

    @Override
    public List<OrderLocal> findAll() {
        // Includes soft-deleted rows and every status.
        final String sql = """
            SELECT *
            FROM orders_local
            ORDER BY updated_at DESC
        """;
        return queryList(sql);
    }

    @Override
    public List<OrderLocal> findAllForOverview() {
        final String sql = """
            SELECT *
            FROM orders_local
            WHERE deleted = 0
            ORDER BY updated_at DESC
        """;
        return queryList(sql);
    }

    @Override
    public List<OrderLocal> findDirty() {
        // Rows flagged as having local changes, newest first.
        final String sql = """
            SELECT *
            FROM orders_local
            WHERE dirty = 1
            ORDER BY updated_at DESC
        """;
        return queryList(sql);
    }

    @Override
    public List<OrderLocal> findConflicts() {
        // A conflict_type of only spaces counts as no conflict through TRIM, and rows still marked
        // dirty are left out.
        final String sql = """
            SELECT *
            FROM orders_local
            WHERE conflict_type IS NOT NULL
              AND TRIM(conflict_type) <> ''
              AND dirty = 0
            ORDER BY updated_at DESC
        """;
        return queryList(sql);
    }

    @Override
    public long countActive() {
        // Uses the same filter as findAllActive; changing one without the other makes the count
        // disagree with that list.
        final String sql = """
            SELECT COUNT(*)
            FROM orders_local
            WHERE deleted = 0
              AND status NOT IN ('CANCELLED', 'CONVERTED')
        """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // COUNT always yields one row, so the 0 fallback is only reached if no row comes back
            // at all.
            return rs.next() ? rs.getLong(1) : 0L;

        } catch (Exception e) {
            throw new RuntimeException("OrderLocal countActive failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private interface Binder {
        /**
         * Allows a lambda to set parameters while throwing checked exceptions, which the caller
         * wraps.
         */
        void bind(PreparedStatement ps) throws Exception;
    }

    /**
     * Runs one write statement with caller-set parameters, under the same close rule as the other
     * methods.
     */
    private void execUpdate(String sql, Binder binder, String errorMsg) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            binder.bind(ps);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException(errorMsg, e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Binds params in order and maps only the first row, returning null when the result is empty.
     */
    private OrderLocal queryOne(String sql, Object... params) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bindParams(ps, params);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }

        } catch (Exception e) {
            throw new RuntimeException("OrderLocal queryOne failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Maps every row in result order; an empty result gives an empty list, not null.
     */
    private List<OrderLocal> queryList(String sql, Object... params) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bindParams(ps, params);

            List<OrderLocal> list = new ArrayList<>();

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(map(rs));
                }
            }

            return list;

        } catch (Exception e) {
            throw new RuntimeException("OrderLocal queryList failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * JDBC indexes start at 1, so params[0] goes to index 1; with no varargs the array is empty
     * and nothing is bound.
     */
    private void bindParams(PreparedStatement ps, Object... params) throws Exception {
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * Reads columns by name, so the column order of SELECT * does not matter here.
     */
    private OrderLocal map(ResultSet rs) throws Exception {

        OrderLocal o = new OrderLocal();

        String clientRef = rs.getString("client_ref");

        // Nullable numbers are read with getObject and toLong so that SQL NULL stays null instead
        // of becoming 0; a NULL version becomes 0, and a NULL client_ref gives no ClientEntityRef.
        o.hydrateFromDb(
                rs.getLong("local_id"),
                toLong(rs.getObject("server_id")),
                clientRef != null ? ClientEntityRef.of(clientRef) : null,
                toLong(rs.getObject("customer_local_id")),
                toLong(rs.getObject("created_by_server_id")),
                toLong(rs.getObject("location_id")),
                rs.getString("title"),
                rs.getString("external_reference"),
                parseTs(rs.getString("expected_pickup_at")),
                rs.getString("status"),
                rs.getString("notes"),
                parseTs(rs.getString("updated_at")),
                rs.getObject("version") != null ? rs.getInt("version") : 0,
                toLong(rs.getObject("assigned_device_id")),
                toLong(rs.getObject("assigned_location_id")),
                rs.getBoolean("dirty"),
                rs.getBoolean("deleted"),
                rs.getString("sync_error"),
                rs.getString("conflict_type")
        );

        return o;
    }

    /**
     * Handles whatever numeric boxed type the driver returns, for example an Integer 7 becomes the
     * Long 7; a non-numeric value such as text throws, and queryOne or queryList wraps that
     * exception.
     */
    private Long toLong(Object value) {
        if (value == null) return null;
        if (value instanceof Long l) return l;
        if (value instanceof Integer i) return i.longValue();
        if (value instanceof Number n) return n.longValue();
        throw new IllegalArgumentException("Cannot convert to Long: " + value);
    }

    private OffsetDateTime parseTs(String raw) {
        // Text without an offset cannot be parsed as an OffsetDateTime and throws, which aborts
        // mapping of the whole query.
        return raw == null ? null : OffsetDateTime.parse(raw);
    }
}
