/*
 * Keeps per-location product stock rows in the SQLite table product_inventory_local: it looks rows
 * up by local or server product id, creates empty rows, applies guarded quantity changes and
 * reconciles them with balances sent by the server. Every query except findAll, findConflicts and
 * update is scoped to the one location given at construction. Each method takes a connection from
 * the provider and closes it only when the provider reports no transaction connection. The dirty
 * flag links the local and server paths: local quantity changes set it, server balances never
 * overwrite a dirty row, and markClean clears it.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.inventory.InventoryBalanceSyncData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class ProductInventoryLocalRepositoryImpl
        implements ProductInventoryLocalRepository {

    /**
     * Source of connections; whether a transaction connection is active decides if each method may
     * close what it gets.
     */
    private final SQLiteDataSourceProvider provider;
    /**
     * The single location whose rows this repository reads and writes.
     */
    private final LocationId locationId;

    public ProductInventoryLocalRepositoryImpl(
            SQLiteDataSourceProvider provider,
            LocationId locationId) {
        this.provider = provider;
        this.locationId = locationId;
    }

    /**
     * Raw location key bound as the location_id parameter of every location-scoped statement.
     */
    private long loc() {
        return locationId.value();
    }

    /* ==================== QUERIES ==================== */

    @Override
    public ProductInventoryLocal findByProductLocalId(Long productLocalId) {

        // LIMIT 1 returns at most one row even if several rows for the product exist at this
        // location.
        final String sql = """
            SELECT * FROM product_inventory_local
            WHERE product_local_id = ? AND location_id = ?
            LIMIT 1
        """;

        Connection c = provider.getConnection();
        // Decided before any work: when the provider reports a transaction connection, the
        // connection is left open so other calls in that transaction keep using it; otherwise it
        // is closed in finally.
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // setObject lets a null id be bound; product_local_id = NULL is never true in SQL, so
            // a null id finds nothing and the method returns null.
            ps.setObject(1, productLocalId);
            ps.setLong(2, loc());

            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when no row matches, which upsertForProduct uses to choose between
                // binding and inserting.
                return rs.next() ? map(rs) : null;
            }
        } catch (Exception e) {
            throw new RuntimeException("findByProductLocalId failed", e);
        } finally {
            // Close failures are swallowed so they cannot hide the result or the exception already
            // thrown.
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Same lookup as findByProductLocalId, keyed on the server product id; a null id matches no
     * row and yields null.
     */
    @Override
    public ProductInventoryLocal findByProductServerId(Long productServerId) {

        final String sql = """
            SELECT * FROM product_inventory_local
            WHERE product_server_id = ? AND location_id = ?
            LIMIT 1
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, productServerId);
            ps.setLong(2, loc());

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        } catch (Exception e) {
            throw new RuntimeException("findByProductServerId failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /* ==================== UPSERT ==================== */

    @Override
    public ProductInventoryLocal upsertForProduct(Long productLocalId, Long productServerId) {

        // An existing row is returned as is, apart from filling in a missing server id; its
        // quantities are never reset here.
        ProductInventoryLocal existing = findByProductLocalId(productLocalId);
        if (existing != null) {
            // The server id is only written when the row has none, so an already bound server id
            // is never replaced, even by a different value.
            if (existing.getProductServerId() == null && productServerId != null) {
                // bind server id into existing inventory row for this product
                final String sql = """
                    UPDATE product_inventory_local
                    SET product_server_id = ?
                    WHERE product_local_id = ?
                      AND location_id = ?
                """;
                execUpdate(sql, ps -> {
                    ps.setObject(1, productServerId);
                    ps.setObject(2, productLocalId);
                    ps.setLong(3, loc());
                }, "bind product_server_id failed");

                // Keeps the returned object in step with the row just updated, so callers need not
                // reload it.
                existing.setProductServerId(productServerId);
            }
            return existing;
        }

        // A new row starts with zero quantities, version 0 and both flags cleared, so it is not
        // treated as a pending local change.
        final String sql = """
            INSERT INTO product_inventory_local
            (location_id, product_local_id, product_server_id,
             quantity_total, quantity_available, updated_at, version, dirty, deleted)
            VALUES (?, ?, ?, 0, 0, ?, 0, 0, 0)
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps =
                     c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setLong(1, loc());
            ps.setObject(2, productLocalId);
            ps.setObject(3, productServerId);
            // Timestamps are stored as ISO-8601 text with offset, the form map parses back with
            // OffsetDateTime.parse.
            ps.setString(4, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.executeUpdate();

            ProductInventoryLocal row = new ProductInventoryLocal();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If the driver returns no generated key, localId stays at the object's default.
                if (keys.next()) row.setLocalId(keys.getLong(1));
            }

            row.setLocationId(LocationId.of(loc()));
            row.setProductLocalId(productLocalId);
            row.setProductServerId(productServerId);
            row.setQuantityTotal(0);
            row.setQuantityAvailable(0);
            // This is a second clock reading, so the returned updatedAt can differ slightly from
            // the stored text.
            row.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
            row.setVersion(0);
            row.setDirty(false);
            row.setDeleted(false);

            return row;
        } catch (Exception e) {
            throw new RuntimeException("upsertForProduct failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Adds the same delta to both total and available and marks the row dirty so upsertFromServer
     * will not overwrite it.
     */
    @Override
    public void applyStructuralDelta(Long productLocalId, int delta) {
        // The WHERE guards reject any change that would leave total or available negative or
        // available above total. Example: total 10, available 4, delta -5 gives total 5 but
        // available -1, so no row matches and nothing changes.
        final String sql = """
            UPDATE product_inventory_local
            SET quantity_available = quantity_available + ?,
                quantity_total = quantity_total + ?,
                updated_at = ?, dirty = 1
            WHERE product_local_id = ? AND location_id = ?
              AND (quantity_total + ?) >= 0
              AND (quantity_available + ?) >= 0
              AND (quantity_available + ?) <= (quantity_total + ?);
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, delta);
            ps.setInt(2, delta);
            ps.setString(3, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setObject(4, productLocalId);
            ps.setLong(5, loc());

            ps.setInt(6, delta);
            ps.setInt(7, delta);
            ps.setInt(8, delta);
            ps.setInt(9, delta);

            // The update count is not read, so a delta rejected by the guards returns normally
            // with the row unchanged.
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("applyDelta failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Moves stock between available and reserved without changing the total, and marks the row
     * dirty.
     */
    @Override
    public void applyAvailabilityDelta(Long productLocalId, int delta) {
        // Available must stay within 0 and the current total. Example: total 10, available 8:
        // delta +3 would give 11 and is rejected, while delta -8 gives 0 and is applied.
        final String sql = """
            UPDATE product_inventory_local
            SET quantity_available = quantity_available + ?,
                updated_at = ?, dirty = 1
            WHERE product_local_id = ? AND location_id = ?
              AND (quantity_available + ?) >= 0
              AND (quantity_available + ?) <= quantity_total;
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, delta);
            ps.setString(2, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setObject(3, productLocalId);
            ps.setLong(4, loc());

            ps.setInt(5, delta);
            ps.setInt(6, delta);

            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("applyAvailableDelta failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Overwrites both quantities with no range checks and leaves the dirty flag and version as
     * they are.
     */
    @Override
    public void setTotals(Long productLocalId, int total, int available) {

        final String sql = """
            UPDATE product_inventory_local
            SET quantity_total = ?,
                quantity_available = ?,
                updated_at = ?
            WHERE product_local_id = ? AND location_id = ?
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, total);
            ps.setInt(2, available);
            ps.setString(3, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setObject(4, productLocalId);
            ps.setLong(5, loc());

            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("setTotals failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Applies one server balance: the server product id is resolved to a local product first, and
     * balances for products with no local copy are dropped.
     */
    @Override
    public void upsertFromServer(InventoryBalanceSyncData data) {

        if (data == null) return;

        Long productLocalId = findProductLocalIdByServerId(data.productId());
        if (productLocalId == null) return;

        ProductInventoryLocal existing =
                findByProductLocalId(productLocalId);

        if (existing != null) {
            // A dirty row holds local changes not yet accepted by the server, so the server
            // balance is skipped rather than overwriting them.
            if (existing.isDirty()) return;
            // updateFromServer repeats the dirty = 0 check in SQL, so a row made dirty after the
            // read above is still left alone.
            updateFromServer(productLocalId, data);
        } else {
            insertFromServer(productLocalId, data);
        }
    }

    /* ================= INTERNAL ================= */

    private Long findProductLocalIdByServerId(Long serverId) {

        // Reads products_local, not the inventory table; this lookup is not limited to the
        // location.
        final String sql = """
            SELECT local_id
            FROM products_local
            WHERE server_id = ?
            LIMIT 1
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try {
            try (PreparedStatement ps =
                         c.prepareStatement(sql)) {

                ps.setObject(1, serverId);
                // This ResultSet has no try-with-resources of its own; the JDBC spec closes it
                // when its statement closes.
                ResultSet rs = ps.executeQuery();

                if (!rs.next()) return null;
                // Returns a primitive long boxed to Long; only a missing row yields null.
                return rs.getLong(1);
            }

        } catch (Exception e) {
            throw new RuntimeException("findProductLocalIdByServerId failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Creates the row from the server balance with the server's version and timestamp, and dirty 0
     * because it already matches the server.
     */
    private void insertFromServer(Long productLocalId,
                                  InventoryBalanceSyncData data) {

        final String sql = """
            INSERT INTO product_inventory_local
              (location_id,
               product_local_id,
               product_server_id,
               quantity_total,
               quantity_available,
               updated_at,
               version,
               dirty,
               deleted)
            VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0)
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps =
                     c.prepareStatement(sql)) {

            ps.setLong(1, loc());
            ps.setObject(2, productLocalId);
            ps.setObject(3, data.productId());
            ps.setInt(4, data.quantityTotal());
            ps.setInt(5, data.quantityAvailable());
            // updatedAt is stored through toString, so it has to be a value whose text
            // OffsetDateTime.parse can read back in map.
            ps.setString(6, data.updatedAt().toString());
            ps.setInt(7, data.version());

            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("insertFromServer failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    private void updateFromServer(Long productLocalId,
                                  InventoryBalanceSyncData data) {

        // Takes over the server's quantities, timestamp and version; dirty is not changed because
        // only clean rows match.
        final String sql = """
            UPDATE product_inventory_local
            SET quantity_total = ?,
                quantity_available = ?,
                updated_at = ?,
                version = ?
            WHERE product_local_id = ?
              AND location_id = ?
              AND dirty = 0
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps =
                     c.prepareStatement(sql)) {

            ps.setInt(1, data.quantityTotal());
            ps.setInt(2, data.quantityAvailable());
            ps.setString(3, data.updatedAt().toString());
            ps.setInt(4, data.version());

            ps.setObject(5, productLocalId);
            ps.setLong(6, loc());

            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("updateFromServer failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Clears dirty once local changes have been accepted, so later server balances can update the
     * row again.
     */
    @Override
    public void markClean(Long productLocalId) {

        final String sql = """
    UPDATE product_inventory_local
    SET dirty = 0
    WHERE product_local_id = ? AND location_id = ?
""";

        Connection conn = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // setLong unboxes the id, so a null productLocalId fails here and is rethrown as a
            // RuntimeException.
            ps.setLong(1, productLocalId);
            ps.setLong(2, loc());
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("ProductInventoryLocal.markClean failed", e);
        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public List<ProductInventoryLocal> findAll() {

        // Newest rows by local id come first; no location filter is applied.
        final String sql =
                "SELECT * FROM product_inventory_local ORDER BY local_id DESC";

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            List<ProductInventoryLocal> list = new ArrayList<>();

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(map(rs));
                }
            }

            return list;

        } catch (Exception e) {
            throw new RuntimeException("findAll failed", e);
        } finally {
            if (close) {
                try { c.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public List<ProductInventoryLocal> findConflicts() {

        // A row counts as a conflict only when conflict_type holds non-blank text and the row has
        // no pending local change.
        final String sql = """
        SELECT * FROM product_inventory_local
        WHERE conflict_type IS NOT NULL AND TRIM(conflict_type) <> '' AND dirty = 0
        ORDER BY updated_at DESC
    """;

        Connection conn = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<ProductInventoryLocal> conflicts = new ArrayList<>();

            while (rs.next()) {
                conflicts.add(map(rs));
            }

            return conflicts;

        } catch (Exception e) {
            throw new RuntimeException("ProductLocal.findConflicts failed", e);

        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Writes every column from the object back to the row found by local id alone, including
     * dirty, deleted and the sync fields.
     */
    @Override
    public void update(ProductInventoryLocal inv) {

        final String sql = """
        UPDATE product_inventory_local SET
            product_local_id=?,
            product_server_id=?,
            quantity_total=?,
            quantity_available=?,
            updated_at=?,
            version=?,
            dirty=?,
            deleted=?,
            client_ref=?,
            sync_error=?,
            conflict_type=?
        WHERE local_id=?
    """;

        Connection conn = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setObject(1, inv.getProductLocalId());
            ps.setObject(2, inv.getProductServerId());
            ps.setInt(3, inv.getQuantityTotal());
            ps.setInt(4, inv.getQuantityAvailable());
            // A null updatedAt fails here with an exception, which the catch rethrows as a
            // RuntimeException.
            ps.setString(5, inv.getUpdatedAt().toString());
            ps.setInt(6, inv.getVersion());
            ps.setBoolean(7, inv.isDirty());
            ps.setBoolean(8, inv.isDeleted());

            ps.setString(9, inv.getClientRef() != null ? inv.getClientRef().value() : null);
            ps.setString(10, inv.getSyncError());

            // The conflict type is stored by its enum name, the text that map later passes to
            // setConflictType.
            ps.setString(11,
                    inv.getConflictType() != null ? inv.getConflictType().name() : null);

            ps.setLong(12, inv.getLocalId());

            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("ProductInventoryLocal update failed", e);
        } finally {
            if (close) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    /* ================= HELPERS ================= */

    private interface Binder {
        /**
         * Allows a lambda that binds parameters to throw SQLException, which a plain Consumer
         * could not.
         */
        void bind(PreparedStatement ps) throws Exception;
    }

    /**
     * Shared prepare, bind, execute and close sequence, with the same transaction-aware closing as
     * the other methods; errors are wrapped with the given message.
     */
    private void execUpdate(String sql, Binder binder, String errorMsg) {
        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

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
     * Builds an entity from the current ResultSet row and does not advance the cursor.
     */
    private ProductInventoryLocal map(ResultSet rs) throws Exception {
        ProductInventoryLocal row = new ProductInventoryLocal();
        row.setLocalId(rs.getLong("local_id"));
        row.setLocationId(LocationId.of(rs.getLong("location_id")));

        // Product ids are read as objects so a SQL NULL stays null instead of becoming 0; the
        // Number cast accepts whichever integer type the driver returns.
        Object plid = rs.getObject("product_local_id");
        row.setProductLocalId(plid == null ? null : ((Number) plid).longValue());

        Object psid = rs.getObject("product_server_id");
        row.setProductServerId(psid == null ? null : ((Number) psid).longValue());

        row.setQuantityTotal(rs.getInt("quantity_total"));
        row.setQuantityAvailable(rs.getInt("quantity_available"));

        String ts = rs.getString("updated_at");
        // A null timestamp maps to null; any other text must parse as an OffsetDateTime, or the
        // caller wraps the exception.
        row.setUpdatedAt(ts == null ? null : OffsetDateTime.parse(ts));

        row.setVersion(rs.getInt("version"));
        // dirty and deleted are stored as integers; getBoolean maps 0 to false and nonzero values
        // to true.
        row.setDirty(rs.getBoolean("dirty"));
        row.setDeleted(rs.getBoolean("deleted"));
        row.setSyncError(rs.getString("sync_error"));
        row.setConflictType(rs.getString("conflict_type"));

        String ref = rs.getString("client_ref");
        row.setClientRef(ref == null ? null : ClientEntityRef.of(ref));

        return row;
    }
}
