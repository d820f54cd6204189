/*
 * Stores and loads product units in the local SQLite table product_unit_local, turning each row
 * into a ProductUnitLocal and back. Each query and mutation that reaches the database takes a
 * connection from the provider and closes it only when the provider reports no transaction
 * connection, so calls made inside a transaction share one connection and leave it open. bind
 * fills the thirteen column parameters used by both insert and update, and map rebuilds an object
 * from a result row. The dirty and deleted columns track rows waiting to sync: findDirty lists
 * them, markDeleted flags a soft deletion, and markClean clears the dirty flag once the row is
 * synced. reconcileUnitStatusFromLedger recomputes each unit's status from its transactions in
 * inventory_txn_local.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public class ProductUnitLocalRepositoryImpl implements ProductUnitLocalRepository {

    /**
     * Source of every connection; its hasTxConnection answer decides whether a method owns the
     * connection it receives and must close it.
     */
    private final SQLiteDataSourceProvider db;

    public ProductUnitLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.db = provider;
    }

    /**
     * Normalises whatever getObject returns for an integer column: Long passes through, Integer or
     * another Number is widened, and a String such as "42" is parsed to 42L. Null stays null so
     * nullable ids such as server_id survive, and any other type throws.
     */
    private Long toLong(Object o) {
        if (o == null) return null;
        if (o instanceof Long l) return l;
        if (o instanceof Integer i) return i.longValue();
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s) return Long.parseLong(s);
        throw new IllegalArgumentException("Cannot convert to long: " + o);
    }

    // -------------------- QUERIES --------------------

    @Override
    public List<ProductUnitLocal> findDirty() {
        final String sql = "SELECT * FROM product_unit_local WHERE dirty = 1";
        Connection c = db.getConnection();
        // When a transaction connection is active, closing it here would end work that the caller
        // still owns, so the flag is captured before the statement runs.
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<ProductUnitLocal> list = new ArrayList<>();
            while (rs.next()) list.add(map(rs));
            return list;

        } catch (Exception e) {
            throw new RuntimeException("findDirty failed", e);
        } finally {
            // Close errors are swallowed so they cannot replace the result or the exception
            // already on its way out.
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public ProductUnitLocal findByServerId(Long serverId) {
        // A null id short-circuits to null without opening a connection.
        if (serverId == null) return null;

        final String sql = "SELECT * FROM product_unit_local WHERE server_id = ? LIMIT 1";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // This lookup, like the local_id and serial_no lookups, does not filter on deleted, so
            // soft-deleted rows are still found.
            ps.setObject(1, serverId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("findByServerId failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public ProductUnitLocal findByLocalId(Long localId) {
        if (localId == null) return null;

        final String sql = "SELECT * FROM product_unit_local WHERE local_id = ? LIMIT 1";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, localId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("findByLocalId failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public ProductUnitLocal findBySerialNo(String serialNo) {
        // Blank serial numbers are treated like null and never queried.
        if (serialNo == null || serialNo.isBlank()) return null;

        final String sql = "SELECT * FROM product_unit_local WHERE serial_no = ? LIMIT 1";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, serialNo);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("findBySerialNo failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public List<ProductUnitLocal> findByProductLocalId(long productLocalId) {
        // Unlike the single-row lookups, this list leaves out soft-deleted units.
        final String sql = "SELECT * FROM product_unit_local WHERE product_local_id = ? AND deleted = 0";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, productLocalId);
            List<ProductUnitLocal> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException("findByProductLocalId failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public List<ProductUnitLocal> findAll() {
        // Newest rows come first by local_id; deleted and clean rows are included.
        final String sql = "SELECT * FROM product_unit_local ORDER BY local_id DESC";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            List<ProductUnitLocal> units = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    units.add(map(rs));
                }
            }
            return units;
        } catch (Exception e) {
            throw new RuntimeException("findAll failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    // -------------------- MUTATIONS --------------------

    @Override
    public ProductUnitLocal insert(ProductUnitLocal u) {
        final String sql = """
            INSERT INTO product_unit_local
            (product_local_id, server_id, product_server_id, client_ref,
             serial_no, barcode, status, condition,
             notes, version, updated_at, dirty, deleted)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        // Generated keys are requested so the autoincrement local_id can be copied back onto the
        // caller's object.
        try (PreparedStatement ps = c.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, u);
            ps.executeUpdate();

            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If the driver returns no key, localId is left as it was; the same object passed
                // in is returned, now holding its new id.
                if (keys.next()) u.setLocalId(keys.getLong(1));
            }

            return u;
        } catch (Exception e) {
            throw new RuntimeException("Insert unit failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void update(ProductUnitLocal u) {
        final String sql = """
            UPDATE product_unit_local SET
                product_local_id=?, server_id=?, product_server_id=?, client_ref=?,
                serial_no=?, barcode=?, status=?, condition=?,
                notes=?, version=?, updated_at=?, dirty=?, deleted=?
            WHERE local_id=?
        """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, u);
            // Parameter 14 is the WHERE key and comes after the thirteen SET values that bind
            // fills in order.
            ps.setLong(14, u.getLocalId());
            // The affected-row count is ignored, so an unknown local_id changes nothing and raises
            // no error.
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("Update unit failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void markDeleted(long localId) {
        // The row stays in the table; setting dirty as well puts the deletion in the next
        // findDirty result.
        final String sql = "UPDATE product_unit_local SET deleted = 1, dirty = 1 WHERE local_id = ?";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("markDeleted failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void deleteHard(Long localId) {
        // Removes the row outright, so unlike markDeleted it leaves nothing for findDirty to
        // report.
        final String sql = "DELETE FROM product_unit_local WHERE local_id = ?";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Hard Delete failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void markClean(ProductUnitLocal unit) {
        // Only the stored flag changes; the passed object's own dirty state is not touched here.
        final String sql = "UPDATE product_unit_local SET dirty = 0 WHERE local_id = ?";
        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, unit.getLocalId());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("markClean failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public ProductUnitLocal findByClientRef(ClientEntityRef clientRef) {
        if (clientRef == null) return null;

        final String sql =
                "SELECT * FROM product_unit_local WHERE client_ref = ? LIMIT 1";

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // Matches the string form that bind writes into client_ref, so a ref round-trips
            // through value() and ClientEntityRef.of.
            ps.setString(1, clientRef.value());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return map(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException("findByClientRef failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public int countByProductLocalId(Long productId) {
        // Counts every non-deleted unit of the product, whatever its status.
        final String sql = """
            SELECT COUNT(*) FROM product_unit_local
            WHERE product_local_id = ? AND deleted = 0
        """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, productId);

            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row; the guard returns 0 only if none arrives.
                if (!rs.next()) return 0;
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException("countUnitsAvailable failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public int countAvailableByProductLocalId(Long productId) {
        // The literal must equal the enum name, because bind stores status with name().
        final String sql = """
        SELECT COUNT(*)
        FROM product_unit_local
        WHERE product_local_id = ?
          AND deleted = 0
          AND status = 'AVAILABLE'
    """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, productId);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return 0;
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException("countAvailableByProductLocalId failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void reconcileUnitStatusFromLedger(Long productLocalId) {
        // For each non-deleted unit of the product, sums delta over its non-deleted ledger rows,
        // with COALESCE turning "no rows" into 0. A negative sum sets CHECKED_OUT and anything
        // else sets AVAILABLE; for example, deltas +1, -1, -1 sum to -1, giving CHECKED_OUT, while
        // a unit with no transactions sums to 0 and becomes AVAILABLE. Any other status is
        // overwritten, and dirty, version and updated_at are left unchanged.
        final String sql = """
        UPDATE product_unit_local
        SET status =
            CASE
                WHEN (
                    SELECT COALESCE(SUM(delta), 0)
                    FROM inventory_txn_local t
                    WHERE t.product_unit_local_id = product_unit_local.local_id
                      AND t.deleted = 0
                ) < 0
                THEN 'CHECKED_OUT'
                ELSE 'AVAILABLE'
            END
        WHERE product_local_id = ?
          AND deleted = 0
    """;

        Connection c = db.getConnection();
        boolean close = !db.hasTxConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, productLocalId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("reconcileUnitStatusFromLedger failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    // -------------------- MAPPING --------------------

    private void bind(PreparedStatement ps, ProductUnitLocal u) throws Exception {
        // setObject lets a null id bind as SQL NULL, which setLong could not do; the parameter
        // order must match the column lists in both insert and update.
        ps.setObject(1, u.getProductLocalId());
        ps.setObject(2, u.getServerId());
        ps.setObject(3, u.getProductServerId());

        ps.setString(4, u.getClientRef() != null ? u.getClientRef().value() : null);

        ps.setString(5, u.getSerialNo());
        ps.setString(6, u.getBarcode());

        // Enums are stored by name and read back with valueOf in map, so renaming a constant
        // breaks rows already stored.
        ps.setString(7, u.getStatus() != null ? u.getStatus().name() : null);
        ps.setString(8, u.getCondition() != null ? u.getCondition().name() : null);

        ps.setString(9, u.getNotes());
        ps.setLong(10, u.getVersion());
        // The timestamp is stored as the ISO-8601 text of OffsetDateTime.toString, which map reads
        // back with OffsetDateTime.parse.
        ps.setString(11, u.getUpdatedAt() == null ? null : u.getUpdatedAt().toString());

        // The queries compare these columns with 1 and 0, so the booleans must be stored in that
        // form.
        ps.setBoolean(12, u.isDirty());
        ps.setBoolean(13, u.isDeleted());
    }

    private ProductUnitLocal map(ResultSet rs) throws Exception {
        ProductUnitLocal u = new ProductUnitLocal();

        // toLong absorbs the differing numeric types the driver may return for integer columns.
        u.setLocalId(toLong(rs.getObject("local_id")));
        u.setProductLocalId(toLong(rs.getObject("product_local_id")));
        u.setServerId(toLong(rs.getObject("server_id")));
        u.setProductServerId(toLong(rs.getObject("product_server_id")));

        String ref = rs.getString("client_ref");
        if (ref != null) {
            u.setClientRef(ClientEntityRef.of(ref));
        }

        u.setSerialNo(rs.getString("serial_no"));
        u.setBarcode(rs.getString("barcode"));

        String rawStatus = rs.getString("status");
        String rawCondition = rs.getString("condition");

        // Upper-casing lets lowercase stored values resolve; a missing status defaults to
        // AVAILABLE, and an unknown string throws from valueOf, which the calling method wraps in
        // a RuntimeException.
        u.setStatus(
                rawStatus != null
                        ? ProductUnitStatus.valueOf(rawStatus.toUpperCase())
                        : ProductUnitStatus.AVAILABLE
        );

        // A missing condition defaults to GOOD, with the same upper-casing and failure behaviour
        // as status.
        u.setCondition(
                rawCondition != null
                        ? ProductUnitCondition.valueOf(rawCondition.toUpperCase())
                        : ProductUnitCondition.GOOD
        );

        u.setNotes(rs.getString("notes"));

        Object v = rs.getObject("version");
        // A NULL version reads as 0; a stored number is narrowed to int.
        u.setVersion(v == null ? 0 : ((Number) v).intValue());

        String ts = rs.getString("updated_at");
        u.setUpdatedAt(ts == null ? null : OffsetDateTime.parse(ts));

        // getBoolean reads NULL as false, so rows without these flags count as clean and not
        // deleted.
        boolean dirty = rs.getBoolean("dirty");
        boolean deleted = rs.getBoolean("deleted");

        // The dirty state is applied after markDeleted, so the stored dirty column is the last
        // thing to set the object's sync state.
        if (deleted) u.markDeleted();
        if (dirty) u.markDirty();
        else u.markSynced();

        return u;
    }
}
