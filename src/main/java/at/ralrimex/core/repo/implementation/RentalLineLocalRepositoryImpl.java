/*
 * Stores rental line rows in a local SQLite table and turns them back into RentalLineLocal
 * objects. Each method that runs SQL takes a connection from the provider and closes it only when
 * the provider reports no transaction connection, so calls made inside a transaction share that
 * connection and leave it open. Writes go through bind, which fills parameters 1 to 20 in one
 * fixed column order used by both INSERT and UPDATE. Reads go through map, one new object per row.
 * Any failure is rethrown as a RuntimeException wrapping the cause.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.RentalLineLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentalLineLocalRepositoryImpl implements RentalLineLocalRepository {

    /**
     * Supplies connections, and through hasTxConnection decides whether this class may close the
     * connection it was given.
     */
    private final SQLiteDataSourceProvider db;
    private static final Logger log = LoggerFactory.getLogger(RentalLineLocalRepositoryImpl.class);

    public RentalLineLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.db = provider;
    }

    @Override
    public void insert(RentalLineLocal line) {
        // The column order must match bind's parameter indexes 1 to 20. local_id is left out so
        // SQLite assigns it.
        String sql = """
                    INSERT INTO rental_line_local
                    (server_id, rental_id, product_local_id, product_server_id,
                     product_unit_local_id, product_unit_server_id,
                     quantity, quantity_returned, status,
                     line_due_date, returned_at,
                     updated_at, version, dirty, deleted,
                     client_ref, sync_error, conflict_type, pending_return_qty, pending_returned_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

        Connection c = db.getConnection();
        // Read right after getting the connection. Closing a transaction connection here would
        // take it away from the rest of the caller's transaction, so the finally block closes only
        // connections that belong to this call.
        boolean close = !db.hasTxConnection();
        // Generated keys are requested so the new local_id can be read back into the object.
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, line);
            ps.executeUpdate();

            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    // The caller's object gets its id here. If no key row comes back, localId
                    // keeps its earlier value.
                    line.setLocalId(keys.getLong(1));
                }
            }

        } catch (Exception e) {
            // Also wraps the IllegalStateException that bind throws when updatedAt is missing.
            throw new RuntimeException("Insert rental line failed", e);
        } finally {
            if (close) {
                try {
                    // Close failures are swallowed so they do not replace the method's result or
                    // the exception already being thrown.
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void update(RentalLineLocal line) {

        // The SET list keeps the INSERT column order so bind can fill parameters 1 to 20
        // unchanged, and local_id becomes parameter 21.
        String sql = """
                    UPDATE rental_line_local SET
                        server_id = ?,
                        rental_id = ?,
                        product_local_id = ?,
                        product_server_id = ?,
                        product_unit_local_id = ?,
                        product_unit_server_id = ?,
                        quantity = ?,
                        quantity_returned = ?,
                        status = ?,
                        line_due_date = ?,
                        returned_at = ?,
                        updated_at = ?,
                        version = ?,
                        dirty = ?,
                        deleted = ?,
                        client_ref = ?,
                        sync_error = ?,
                        conflict_type = ?,
                        pending_return_qty = ?,
                        pending_returned_at = ?
                    WHERE local_id = ?
                """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, line);
            // The row is matched by local id, so the line must already carry the id assigned by
            // insert.
            ps.setLong(21, line.getLocalId());

            log.debug("☘️ UPDATE rentalLineLocal productServerId={}, productUnitLocalId={} productUnitServerId={} dirty={} pendingReturn={}, quantity={}",
                    line.getProductServerId(), line.getProductUnitLocalId(), line.getProductUnitServerId(),
                    line.isDirty(), line.getPendingReturnedAt(), line.getQuantity());

            // If no row has this local_id, zero rows change and the method returns without error.
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("Update rental line failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public List<RentalLineLocal> findByRentalLocalId(Long rentalLocalId) {

        // Rows flagged deleted are left out. With no ORDER BY, the lines come back in whatever
        // order SQLite returns them.
        String sql = """
                    SELECT * FROM rental_line_local
                    WHERE rental_id = ? AND deleted = 0
                """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {

            // setLong unboxes the Long, so a null argument throws here and surfaces as the wrapped
            // RuntimeException.
            ps.setLong(1, rentalLocalId);

            try (ResultSet rs = ps.executeQuery()) {
                List<RentalLineLocal> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(map(rs));
                }
                return list;
            }

        } catch (Exception e) {
            throw new RuntimeException("Find rental lines by rental failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public RentalLineLocal findByServerId(Long serverId) {
        // Null returns at once, because server_id = NULL would match no row in SQL anyway.
        if (serverId == null)
            return null;
        return findOne("server_id", serverId);
    }

    @Override
    public RentalLineLocal findByClientRef(ClientEntityRef ref) {
        if (ref == null)
            return null;
        // Matches on the reference's string value, the same text bind writes to client_ref.
        return findOne("client_ref", ref.value());
    }

    @Override
    public RentalLineLocal findByLocalId(Long lineLocalId) {
        // Unlike the two finders above, there is no null check here. The id goes straight to
        // findOne.
        return findOne("local_id", lineLocalId);
    }

    @Override
    public List<RentalLineLocal> findDirty() {
        // Unlike findByRentalLocalId, this does not filter on deleted, so rows soft-deleted by
        // markDeleted (deleted = 1, dirty = 1) show up here.
        return findList("dirty = 1");
    }

    private RentalLineLocal findOne(String column, Object value) {

        // Only the value is bound. The column name is joined into the SQL text, and callers in
        // this class pass fixed column names. With LIMIT 1, only the first of several matching
        // rows is returned.
        String sql = "SELECT * FROM rental_line_local WHERE " + column + " = ? LIMIT 1";

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setObject(1, value);

            try (ResultSet rs = ps.executeQuery()) {
                // No matching row gives null rather than an exception.
                return rs.next() ? map(rs) : null;
            }

        } catch (Exception e) {
            throw new RuntimeException("Find rental line failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private List<RentalLineLocal> findList(String whereClause) {

        // The where clause is taken as raw SQL with no bound parameters.
        String sql = "SELECT * FROM rental_line_local WHERE " + whereClause;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        // The result set opens in the same resource header, so statement and result set both close
        // before the finally block handles the connection.
        try (PreparedStatement ps = c.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            List<RentalLineLocal> list = new ArrayList<>();
            while (rs.next()) {
                list.add(map(rs));
            }
            return list;

        } catch (Exception e) {
            throw new RuntimeException("List rental lines failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * A soft delete. The row stays readable through findByLocalId but is hidden from
     * findByRentalLocalId, and dirty = 1 lets findDirty pick it up.
     */
    public void markDeleted(Long localId) {
        String sql = "UPDATE rental_line_local SET deleted = 1, dirty = 1 WHERE local_id = ?";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("markDeleted rental line failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void deleteHard(Long localId) {
        // Removes the row outright, so nothing is left for findDirty to find.
        String sql = "DELETE FROM rental_line_local WHERE local_id = ?";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Hard delete rental line failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void deleteHardByRentalLocalId(Long rentalLocalId) {
        // Removes every line of the rental, including rows already flagged deleted.
        String sql = "DELETE FROM rental_line_local WHERE rental_id = ?";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, rentalLocalId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Hard delete lines by rentalLocalId failed", e);
        } finally {
            if (close) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    // ------------------ Helpers ----------------------------------

    private void bind(PreparedStatement ps, RentalLineLocal l) throws Exception {

        // Checked before any parameter is set, so a line without updatedAt never reaches the
        // database. updated_at is the one timestamp written without a null fallback.
        if (l.getUpdatedAt() == null) {
            throw new IllegalStateException("updated_at must be set");
        }

        // setObject is used for the nullable ids so an absent id is stored as SQL NULL.
        ps.setObject(1, l.getServerId());
        ps.setObject(2, l.getRentalLocalId());
        ps.setObject(3, l.getProductLocalId());
        ps.setObject(4, l.getProductServerId());

        ps.setObject(5, l.getProductUnitLocalId());
        ps.setObject(6, l.getProductUnitServerId());

        ps.setInt(7, l.getQuantity());
        ps.setInt(8, l.getQuantityReturned());
        ps.setString(9, l.getStatus());
        // Timestamps are stored as OffsetDateTime.toString text, which map reads back with
        // OffsetDateTime.parse.
        ps.setString(10, l.getLineDueDate() != null ? l.getLineDueDate().toString() : null);
        ps.setString(11, l.getReturnedAt() != null ? l.getReturnedAt().toString() : null);

        ps.setString(12, l.getUpdatedAt().toString());

        ps.setLong(13, l.getVersion());
        // Flags are stored as 1 or 0, the values the queries compare against with dirty = 1 and
        // deleted = 0.
        ps.setBoolean(14, l.isDirty());
        ps.setBoolean(15, l.isDeleted());
        ps.setString(16, l.getClientRef() != null ? l.getClientRef().value() : null);
        ps.setString(17, l.getSyncError());
        ps.setString(18, l.getConflictType());
        ps.setObject(19, l.getPendingReturnQty());
        // pendingReturnQty goes through setObject, so an absent quantity is stored as NULL rather
        // than 0.
        ps.setString(20, l.getPendingReturnedAt() != null ? l.getPendingReturnedAt().toString() : null);
    }

    /**
     * Columns are read by name, so the column order of SELECT * does not matter.
     */
    private RentalLineLocal map(ResultSet rs) throws Exception {

        RentalLineLocal l = new RentalLineLocal();

        l.setLocalId(rs.getLong("local_id"));

        // Server-side and unit ids go through toNullableId. rental_id and product_local_id use
        // getLong, which gives 0 for SQL NULL.
        l.setServerId(toNullableId(rs.getObject("server_id")));

        l.setRentalLocalId(rs.getLong("rental_id"));
        l.setProductLocalId(rs.getLong("product_local_id"));

        l.setProductServerId(toNullableId(rs.getObject("product_server_id")));

        l.setProductUnitLocalId(toNullableId(rs.getObject("product_unit_local_id")));
        l.setProductUnitServerId(toNullableId(rs.getObject("product_unit_server_id")));

        String updatedAt = rs.getString("updated_at");
        // A NULL updated_at maps to null here, although bind refuses to write such a line back.
        l.setUpdatedAt(updatedAt != null ? OffsetDateTime.parse(updatedAt) : null);

        l.setQuantity(rs.getInt("quantity"));
        l.setVersion(rs.getInt("version"));
        l.setDirty(rs.getBoolean("dirty"));
        l.setDeleted(rs.getBoolean("deleted"));

        String ref = rs.getString("client_ref");
        if (ref != null)
            l.setClientRef(ClientEntityRef.of(ref));

        l.setSyncError(rs.getString("sync_error"));
        l.setConflictType(rs.getString("conflict_type"));

        l.setQuantityReturned(rs.getInt("quantity_returned"));
        l.setStatus(rs.getString("status"));

        String returnedAt = rs.getString("returned_at");
        l.setReturnedAt(returnedAt != null ? OffsetDateTime.parse(returnedAt) : null);

        String lineDue = rs.getString("line_due_date");
        l.setLineDueDate(lineDue != null ? OffsetDateTime.parse(lineDue) : null);

        // Asking for Integer.class keeps NULL as null, where getInt would give 0.
        l.setPendingReturnQty(rs.getObject("pending_return_qty", Integer.class));
        l.setPendingReturnedAt(rs.getString("pending_returned_at") != null
                ? OffsetDateTime.parse(rs.getString("pending_returned_at"))
                : null);

        return l;
    }

    // Non-positive ids are treated as unset
    private Long toNullableId(Object o) {
        // SQL NULL stays null.
        if (o == null)
            return null;
        long v = ((Number) o).longValue();
        // For example, 42 stays 42, while 0 and -3 both become null, so they read the same as a
        // missing id.
        return v <= 0 ? null : v;
    }

}
