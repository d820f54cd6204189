/*
 * Stores and loads order line records in the SQLite table order_line_local through plain JDBC.
 * Apart from insert, which runs its own statement so it can read the generated key, the public
 * methods build a fixed SQL string and pass it with its parameters to one of four private helpers:
 * execUpdate, queryOne, queryList or countInt. Each path takes a connection from the provider and
 * closes it afterwards only when the provider reports no transaction connection, so calls made
 * inside a transaction share that connection and leave it open. Every failure is rethrown as an
 * unchecked RuntimeException, and rows are turned back into objects by map.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class OrderLineLocalRepositoryImpl implements OrderLineLocalRepository {

    /**
     * Source of connections; its hasTxConnection answer decides whether a method owns, and must
     * close, the connection it got.
     */
    private final SQLiteDataSourceProvider db;

    public OrderLineLocalRepositoryImpl(SQLiteDataSourceProvider db) {
        this.db = db;
    }

    // =========================================================
    // INSERT / UPDATE / DELETE
    // =========================================================

    @Override
    public OrderLineLocal insert(OrderLineLocal line) {

        // local_id is not listed, so SQLite assigns it and the value is read back through the
        // generated keys below; the 17 placeholders follow the column list in order.
        final String sql = """
            INSERT INTO order_line_local
            (
                server_id,
                order_local_id,
                client_ref,
                product_local_id,
                product_server_id,
                product_unit_local_id,
                product_unit_server_id,
                required_quantity,
                prepared_quantity,
                status,
                notes,
                updated_at,
                version,
                dirty,
                deleted,
                sync_error,
                conflict_type
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        Connection c = db.getConnection();
        // When a transaction connection is active it belongs to the caller, so this method must
        // not close it; otherwise the connection is closed in finally.
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps =
                     c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // setObject is used for the nullable id columns so that a null Long is written as SQL
            // NULL.
            ps.setObject(1, line.getServerId());
            ps.setObject(2, line.getOrderLocalId());
            // Only the string value of the client reference is stored; map rebuilds it with
            // ClientEntityRef.of.
            ps.setString(3, line.getClientRef() != null ? line.getClientRef().value() : null);
            ps.setObject(4, line.getProductLocalId());
            ps.setObject(5, line.getProductServerId());
            ps.setObject(6, line.getProductUnitLocalId());
            ps.setObject(7, line.getProductUnitServerId());
            ps.setInt(8, line.getRequiredQuantity());
            ps.setInt(9, line.getPreparedQuantity());
            ps.setString(10, line.getStatus());
            ps.setString(11, line.getNotes());
            // A missing updatedAt is stored as the current UTC time in OffsetDateTime text form,
            // but the object's own field is not set, so the returned line still holds null there.
            ps.setString(12, line.getUpdatedAt() != null
                    ? line.getUpdatedAt().toString()
                    : OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setInt(13, line.getVersion());
            // The queries below compare dirty and deleted with 1 and 0.
            ps.setBoolean(14, line.isDirty());
            ps.setBoolean(15, line.isDeleted());
            ps.setString(16, line.getSyncError());
            ps.setString(17, line.getConflictType());

            ps.executeUpdate();

            // The id is written onto the same object that is returned; if the driver yields no
            // key, the local id stays as it was.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) line.setLocalId(keys.getLong(1));
            }

            return line;

        } catch (Exception e) {
            // Any failure, including SQLException, is wrapped with its cause kept.
            throw new RuntimeException("OrderLineLocal insert failed", e);
        } finally {
            // Errors while closing are swallowed so they cannot replace the result or the original
            // exception.
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void update(OrderLineLocal line) {

        // Overwrites all 17 data columns of the row with the given local_id; if no row matches,
        // nothing changes and no error is raised.
        final String sql = """
            UPDATE order_line_local
            SET
                server_id = ?,
                order_local_id = ?,
                client_ref = ?,
                product_local_id = ?,
                product_server_id = ?,
                product_unit_local_id = ?,
                product_unit_server_id = ?,
                required_quantity = ?,
                prepared_quantity = ?,
                status = ?,
                notes = ?,
                updated_at = ?,
                version = ?,
                dirty = ?,
                deleted = ?,
                sync_error = ?,
                conflict_type = ?
            WHERE local_id = ?
        """;

        // The lambda runs inside execUpdate after the statement is prepared, so its exceptions are
        // wrapped with the message below.
        execUpdate(sql, ps -> {
            ps.setObject(1, line.getServerId());
            ps.setObject(2, line.getOrderLocalId());
            ps.setString(3, line.getClientRef() != null ? line.getClientRef().value() : null);
            ps.setObject(4, line.getProductLocalId());
            ps.setObject(5, line.getProductServerId());
            ps.setObject(6, line.getProductUnitLocalId());
            ps.setObject(7, line.getProductUnitServerId());
            ps.setInt(8, line.getRequiredQuantity());
            ps.setInt(9, line.getPreparedQuantity());
            ps.setString(10, line.getStatus());
            ps.setString(11, line.getNotes());
            ps.setString(12, line.getUpdatedAt() != null
                    ? line.getUpdatedAt().toString()
                    : OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setInt(13, line.getVersion());
            ps.setBoolean(14, line.isDirty());
            ps.setBoolean(15, line.isDeleted());
            ps.setString(16, line.getSyncError());
            ps.setString(17, line.getConflictType());
            // local_id selects the row, so the line must carry the id that insert assigned.
            ps.setLong(18, line.getLocalId());
        }, "OrderLineLocal update failed");
    }

    @Override
    public void deleteHard(Long localId) {
        // Removes the row outright, unlike the deleted flag that the queries filter on.
        final String sql = "DELETE FROM order_line_local WHERE local_id = ?";
        // A null localId fails while being unboxed in the binder and surfaces as the hard-delete
        // RuntimeException.
        execUpdate(sql, ps -> ps.setLong(1, localId), "OrderLineLocal hard delete failed");
    }

    // =========================================================
    // FIND / QUERY
    // =========================================================

    @Override
    public OrderLineLocal findByLocalId(Long localId) {
        // Returns the row whatever its deleted flag is, or null when no row matches.
        final String sql = """
            SELECT * FROM order_line_local
            WHERE local_id = ?
            LIMIT 1
        """;
        return queryOne(sql, localId);
    }

    @Override
    public OrderLineLocal findByServerId(Long serverId) {
        final String sql = """
            SELECT * FROM order_line_local
            WHERE server_id = ?
            LIMIT 1
        """;
        // If several rows share a server id, LIMIT 1 without ORDER BY leaves the chosen row
        // unspecified.
        return queryOne(sql, serverId);
    }

    @Override
    public OrderLineLocal findByClientRef(String clientRef) {
        final String sql = """
            SELECT * FROM order_line_local
            WHERE client_ref = ?
            LIMIT 1
        """;
        return queryOne(sql, clientRef);
    }

    @Override
    public List<OrderLineLocal> findByOrderLocalId(Long orderLocalId) {
        // Soft-deleted lines are left out, and insertion order follows from the ascending
        // local_id.
        final String sql = """
            SELECT * FROM order_line_local
            WHERE order_local_id = ?
              AND deleted = 0
            ORDER BY local_id ASC
        """;
        return queryList(sql, orderLocalId);
    }

    @Override
    public List<OrderLineLocal> findDirtyByOrderLocalId(Long orderLocalId) {
        // Unlike findByOrderLocalId, this includes dirty lines that are soft-deleted; updated_at
        // is sorted as text, newest first.
        final String sql = """
            SELECT * FROM order_line_local
            WHERE order_local_id = ?
              AND dirty = 1
            ORDER BY updated_at DESC
        """;
        return queryList(sql, orderLocalId);
    }

    @Override
    public List<OrderLineLocal> findDirty() {
        final String sql = """
            SELECT *
            FROM order_line_local
            WHERE dirty = 1
            ORDER BY updated_at DESC
        """;
        // With no parameters, bindParams receives an empty array and binds nothing.
        return queryList(sql);
    }

    @Override
    public int countPreparedLines(Long orderLocalId) {

        // Status is matched against the literal PREPARED; soft-deleted lines are not counted.
        final String sql = """
            SELECT COUNT(*)
            FROM order_line_local
            WHERE order_local_id = ?
              AND deleted = 0
              AND status = 'PREPARED'
        """;

        return countInt(sql, orderLocalId);
    }

    @Override
    public int countTotalLines(Long orderLocalId) {

        final String sql = """
            SELECT COUNT(*)
            FROM order_line_local
            WHERE order_local_id = ?
              AND deleted = 0
        """;

        // Together with countPreparedLines this gives figures such as 3 prepared out of 5 active
        // lines.
        return countInt(sql, orderLocalId);
    }

    @Override
    public OrderLineLocal findActiveByOrderAndUnit(Long orderLocalId, Long productUnitLocalId) {

        // A row whose status is NULL is also excluded, because NULL <> 'CANCELLED' is not true in
        // SQL; null is returned when nothing matches.
        final String sql = """
            SELECT *
            FROM order_line_local
            WHERE order_local_id = ?
              AND product_unit_local_id = ?
              AND deleted = 0
              AND status <> 'CANCELLED'
            LIMIT 1
        """;

        return queryOne(sql, orderLocalId, productUnitLocalId);
    }

    // =========================================================
    // Internals
    // =========================================================

    private interface Binder {
        /**
         * Allows the binding lambdas to throw checked exceptions, which execUpdate wraps.
         */
        void bind(PreparedStatement ps) throws Exception;
    }

    private int countInt(String sql, Object... params) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            bindParams(ps, params);

            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) returns exactly one row; the 0 fallback only covers an empty result.
                return rs.next() ? rs.getInt(1) : 0;
            }

        } catch (Exception e) {
            throw new RuntimeException("OrderLineLocal count failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    private void execUpdate(String sql, Binder binder, String errorMsg) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        // The statement is closed by try-with-resources before finally decides whether to close
        // the connection.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            binder.bind(ps);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException(errorMsg, e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    private OrderLineLocal queryOne(String sql, Object... params) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            bindParams(ps, params);

            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is mapped; null means no match.
                return rs.next() ? map(rs) : null;
            }

        } catch (Exception e) {
            throw new RuntimeException("OrderLineLocal queryOne failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    private List<OrderLineLocal> queryList(String sql, Object... params) {

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            bindParams(ps, params);

            // An empty list, never null, is returned when no rows match.
            List<OrderLineLocal> list = new ArrayList<>();

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }

            return list;

        } catch (Exception e) {
            throw new RuntimeException("OrderLineLocal queryList failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    private void bindParams(PreparedStatement ps, Object... params) throws Exception {
        // Calling with no varargs gives an empty array; null arrives only when a null array is
        // passed explicitly.
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            // JDBC indexes start at 1, so for example (orderLocalId, productUnitLocalId) fill
            // placeholders 1 and 2.
            ps.setObject(i + 1, params[i]);
        }
    }

    private OrderLineLocal map(ResultSet rs) throws Exception {

        OrderLineLocal l = new OrderLineLocal();
        // Read first so that a NULL column can become a null reference rather than a call to
        // ClientEntityRef.of.
        String clientRef = rs.getString("client_ref");

        // getLong gives 0 for SQL NULL, while the other id columns go through toLong so that NULL
        // stays null.
        l.setLocalId(rs.getLong("local_id"));
        l.setServerId(toLong(rs.getObject("server_id")));
        l.setOrderLocalId(toLong(rs.getObject("order_local_id")));
        l.setClientRef(clientRef != null ? ClientEntityRef.of(clientRef) : null);
        l.setProductLocalId(toLong(rs.getObject("product_local_id")));
        l.setProductServerId(toLong(rs.getObject("product_server_id")));
        l.setProductUnitLocalId(toLong(rs.getObject("product_unit_local_id")));
        l.setProductUnitServerId(toLong(rs.getObject("product_unit_server_id")));
        // getInt turns a NULL quantity or version into 0.
        l.setRequiredQuantity(rs.getInt("required_quantity"));
        l.setPreparedQuantity(rs.getInt("prepared_quantity"));
        l.setStatus(rs.getString("status"));
        l.setNotes(rs.getString("notes"));
        // Expects the text that insert and update write; any other format throws a parse
        // exception, which the calling helper wraps.
        l.setUpdatedAt(parseTs(rs.getString("updated_at")));
        l.setVersion(rs.getInt("version"));
        // getBoolean reads the stored 1 or 0 as true or false.
        l.setDirty(rs.getBoolean("dirty"));
        l.setDeleted(rs.getBoolean("deleted"));
        l.setSyncError(rs.getString("sync_error"));
        l.setConflictType(rs.getString("conflict_type"));
        return l;
    }

    /**
     * The driver may return Integer for small values and Long for larger ones; an Integer 42
     * becomes 42L, other Number types are narrowed by longValue, and anything else throws.
     */
    private Long toLong(Object value) {
        if (value == null) return null;
        if (value instanceof Long l) {
            return l;
        }
        if (value instanceof Integer i) {
            return i.longValue();
        }
        if (value instanceof Number n) {
            return n.longValue();
        }
        throw new IllegalArgumentException("Cannot convert to Long: " + value);
    }

    private OffsetDateTime parseTs(String raw) {
        // A NULL column passes through as null instead of failing in parse.
        return raw == null ? null : OffsetDateTime.parse(raw);
    }
}
