/*
 * Persists local customer records in the SQLite table customer_local and reads them back for
 * listing, search, sync and conflict handling. save routes to insert or update depending on
 * whether the record already has a local id, and both share bind, so the seventeen column
 * parameters keep one order. Every read converts rows through map, which reverses the encodings
 * bind applies (ISO text timestamps, 0/1 flags, enum names as text). Each method takes its
 * connection from the provider and closes it only when the provider reports no transaction
 * connection, so calls made inside a transaction all run on that shared connection.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are soft-deleted by setting deleted = 1 and dirty = 1, and the active queries treat a NULL
 * status as ACTIVE, so only rows with deleted = 0 and a status other than DELETED count as active.
 */
public class CustomerLocalRepositoryImpl implements CustomerLocalRepository {

    private final SQLiteDataSourceProvider db;

    public CustomerLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.db = provider;
    }

    @Override
    public CustomerLocal save(CustomerLocal customer) {
        // A null local id means the row has never been stored; any non-null id is treated as an
        // existing row, and update changes nothing if no row has that id.
        if (customer.getLocalId() == null) {
            return insert(customer);
        } else {
            return update(customer);
        }
    }

    /**
     * Fills in the generated local id on the passed object and returns that same object, so
     * callers can keep using their reference.
     */
    private CustomerLocal insert(CustomerLocal c) {

        final String sql = """
            INSERT INTO customer_local (
                client_ref,
                server_id,
                first_name, last_name, email, phone, status,
                address_line, city, zip_code, note,
                updated_at, version, dirty, deleted,
                sync_error, conflict_type
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        Connection conn = db.getConnection();
        // Captured before any work so the finally block knows whether this method opened the
        // connection and must close it.
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            bind(ps, c);
            ps.executeUpdate();

            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    // The generated key is the new local_id, so a later save of the same object
                    // goes to update.
                    c.setLocalId(keys.getLong(1));
                }
            }

        } catch (SQLException e) {

            // A UNIQUE constraint violation is reported as a duplicate client_ref and thrown as
            // IllegalStateException, so callers can tell it apart from other insert failures.
            if (e.getMessage().contains("UNIQUE")) {
                throw new IllegalStateException("Duplicate customer_local.client_ref = " + c.getClientRef(), e);
            }

            throw new RuntimeException("Insert into customer_local failed", e);

        } finally {

            // When a transaction connection is in use, it is left open here for the code that
            // holds the transaction.
            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }

        return c;
    }

    private CustomerLocal update(CustomerLocal c) {

        final String sql = """
            UPDATE customer_local
               SET client_ref   = ?,
                   server_id    = ?,
                   first_name   = ?,
                   last_name    = ?,
                   email        = ?,
                   phone        = ?,
                   status       = ?,
                   address_line = ?,
                   city         = ?,
                   zip_code     = ?,
                   note         = ?,
                   updated_at   = ?,
                   version      = ?,
                   dirty        = ?,
                   deleted      = ?,
                   sync_error   = ?,
                   conflict_type = ?
             WHERE local_id     = ?
            """;

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            // bind fills parameters 1 to 17 in the same order as the SET list, which leaves index
            // 18 for the WHERE local_id.
            bind(ps, c);
            ps.setLong(18, c.getLocalId());
            ps.executeUpdate();

        } catch (SQLException e) {

            throw new RuntimeException("Update customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }

        return c;
    }

    @Override
    public List<CustomerLocal> findAllActive() {

        // COLLATE NOCASE sorts names without regard to letter case, so "adams" and "Adams" sort
        // together.
        final String sql = """
            SELECT * FROM customer_local
             WHERE deleted = 0 AND COALESCE(status, 'ACTIVE') <> 'DELETED'
             ORDER BY last_name COLLATE NOCASE, first_name COLLATE NOCASE
            """;

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<CustomerLocal> result = new ArrayList<>();

            while (rs.next()) {
                result.add(map(rs));
            }

            return result;

        } catch (SQLException e) {

            throw new RuntimeException("findAllActive from customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public List<CustomerLocal> search(String query, int limit) {

        // The query is trimmed, lowercased and wrapped in wildcards, so "  Ann " becomes "%ann%"
        // and matches a first name of "Hannah". Percent or underscore characters typed by the user
        // still act as LIKE wildcards.
        String like = "%" + query.trim().toLowerCase() + "%";

        // Each column is lowercased before comparison so the match ignores case. Phone and address
        // columns are not searched.
        final String sql = """
            SELECT * FROM customer_local
             WHERE deleted = 0
               AND COALESCE(status, 'ACTIVE') <> 'DELETED'
               AND (
                    lower(first_name) LIKE ?
                 OR lower(last_name)  LIKE ?
                 OR lower(email)      LIKE ?
               )
             ORDER BY last_name COLLATE NOCASE, first_name COLLATE NOCASE
             LIMIT ?
            """;

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, like);
            ps.setString(2, like);
            ps.setString(3, like);
            // SQLite treats a negative LIMIT as no limit, so a negative value returns every match.
            ps.setInt(4, limit);

            try (ResultSet rs = ps.executeQuery()) {

                List<CustomerLocal> result = new ArrayList<>();

                while (rs.next()) {
                    result.add(map(rs));
                }

                return result;
            }

        } catch (SQLException e) {

            throw new RuntimeException("search in customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public List<CustomerLocal> findDirty() {

        // Includes soft-deleted rows, because markDeleted also sets dirty = 1, so pending
        // deletions are returned along with pending edits.
        final String sql = "SELECT * FROM customer_local WHERE dirty = 1";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<CustomerLocal> result = new ArrayList<>();

            while (rs.next()) {
                result.add(map(rs));
            }

            return result;

        } catch (SQLException e) {

            throw new RuntimeException("findDirty from customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public CustomerLocal findByServerId(Long serverId) {

        // A null server id means the record has never been on the server, so the database is not
        // queried.
        if (serverId == null) {
            return null;
        }

        // If several rows share a server id, LIMIT 1 returns one of them without a defined order.
        final String sql = "SELECT * FROM customer_local WHERE server_id = ? LIMIT 1";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setLong(1, serverId);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }

        } catch (SQLException e) {

            throw new RuntimeException("findByServerId in customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public CustomerLocal findByClientRef(String clientRef) {

        // A blank reference is treated like a missing one and returns null without querying.
        if (clientRef == null || clientRef.isBlank()) {
            return null;
        }

        final String sql = "SELECT * FROM customer_local WHERE client_ref = ? LIMIT 1";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, clientRef);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }

        } catch (SQLException e) {

            throw new RuntimeException("findByClientRef in customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public OffsetDateTime findMaxUpdatedAt() {
        
        // julianday orders by the instant each timestamp represents, not by its text, so values
        // stored with different offsets still compare correctly. COALESCE turns an empty table
        // into an empty string.
        final String sql = "SELECT COALESCE((SELECT updated_at FROM customer_local ORDER BY julianday(updated_at) DESC LIMIT 1), '') AS ts";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            
            String ts = rs.getString("ts");
            
            // An empty result becomes the Unix epoch in UTC, so a caller asking for changes since
            // this time gets everything.
            return (ts == null || ts.isBlank())
                    ? OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
                    : OffsetDateTime.parse(ts);

        } catch (SQLException e) {

            throw new RuntimeException("findMaxUpdatedAt from customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public void markClean(CustomerLocal customer) {

        // A record that was never inserted has no row to mark, so nothing happens.
        if (customer.getLocalId() == null) {
            return;
        }

        // Only the dirty flag is cleared; sync_error and conflict_type keep their values.
        final String sql = "UPDATE customer_local SET dirty = 0 WHERE local_id = ?";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setLong(1, customer.getLocalId());
            ps.executeUpdate();

        } catch (SQLException e) {

            throw new RuntimeException("markClean in customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public void markDeleted(long localId) {

        // The row stays in the table but drops out of the active queries, and dirty = 1 makes
        // findDirty report it so the deletion can be sent on.
        final String sql =
                "UPDATE customer_local SET deleted = 1, dirty = 1 WHERE local_id = ?";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setLong(1, localId);
            ps.executeUpdate();

        } catch (SQLException e) {

            throw new RuntimeException("markDeleted in customer_local failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public long countActive() {

        final String sql = 
                """
                SELECT COUNT(*)
                FROM customer_local
                WHERE deleted = 0
                  AND COALESCE(status, 'ACTIVE') <> 'DELETED'
                """;

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery())
        {

            // COUNT(*) always returns one row; the 0 fallback only applies if none comes back.
            return rs.next() ? rs.getLong(1) : 0;

        } catch (Exception e) {

            throw new RuntimeException("countActive failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }
    
    @Override
    public CustomerLocal findByClientRef(ClientEntityRef clientRef) {
        // A null reference returns null; otherwise the string overload applies its blank check and
        // lookup.
        if (clientRef == null) return null;
        return findByClientRef(clientRef.value());
    }
    
    @Override
    public List<CustomerLocal> findConflicts() {

        // dirty = 0 keeps rows with local edits still waiting to be sent out of this list.
        // Ordering here compares updated_at as text, unlike the julianday ordering in
        // findMaxUpdatedAt.
        final String sql =
            """
                SELECT * FROM customer_local
                WHERE conflict_type IS NOT NULL AND TRIM(conflict_type) <> '' AND dirty = 0
                ORDER BY updated_at DESC
            """;

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            List<CustomerLocal> conflicts = new ArrayList<>();

            while (rs.next()) {
                conflicts.add(map(rs));
            }

            return conflicts;

        } catch (Exception e) {

            throw new RuntimeException("findConflicts() failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }
    
    @Override
    public void deleteHard(Long localId) {
        // Removes the row for good, unlike markDeleted, so nothing about it remains for findDirty
        // to report.
        final String sql = "DELETE FROM customer_local WHERE local_id = ?";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, localId);
            ps.executeUpdate();

        } catch (Exception e) {
            throw new RuntimeException("Hard Delete failed", e);

        } finally {
            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public CustomerLocal findByLocalId(Long localId) {

        if (localId == null) {
            return null;
        }

        final String sql = "SELECT * FROM customer_local WHERE local_id = ? LIMIT 1";

        Connection conn = db.getConnection();
        boolean ownConnection = !db.hasTxConnection();

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setObject(1, localId);
            
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }

        } catch (Exception e) {
            throw new RuntimeException("findByLocalId failed", e);

        } finally {

            if (ownConnection) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }
    }
    
    /**
     * Parameter positions 1 to 17 match the column order of both the INSERT and the UPDATE, so a
     * new column must be added at the same place in both statements and here.
     */
    private void bind(PreparedStatement ps, CustomerLocal c) throws SQLException {

        ps.setString(1, c.getClientRef() == null ? null : c.getClientRef().value());
        // setObject is used so a null server id is stored as SQL NULL rather than 0.
        ps.setObject(2, c.getServerId());
        ps.setString(3, c.getFirstName());
        ps.setString(4, c.getLastName());
        ps.setString(5, c.getEmail());
        ps.setString(6, c.getPhone());
        ps.setString(7, c.getStatus());
        ps.setString(8, c.getAddressLine());
        ps.setString(9, c.getCity());
        ps.setString(10, c.getZipCode());
        ps.setString(11, c.getNote());

        OffsetDateTime ts = c.getUpdatedAt();

        // A missing timestamp is set to the current UTC time and also written back into the
        // object, so the caller sees the same value that was stored.
        if (ts == null) {
            ts = OffsetDateTime.now(ZoneOffset.UTC);
            c.setUpdatedAt(ts);
        }

        // toString produces ISO-8601 text with an offset, which map reads back with
        // OffsetDateTime.parse.
        ps.setString(12, ts.toString());
        // A null version is stored as 0.
        ps.setInt(13, c.getVersion() == null ? 0 : c.getVersion());
        ps.setInt(14, c.isDirty() ? 1 : 0);
        ps.setInt(15, c.isDeleted() ? 1 : 0);
        ps.setString(16, c.getSyncError());
        // The enum is stored by name; null stays NULL, and findConflicts treats NULL or blank as
        // no conflict.
        ps.setString(17, c.getConflictType() == null ? null : c.getConflictType().name());
    }

    /**
     * Builds a CustomerLocal from the current row; the caller must already have advanced the
     * ResultSet to a row.
     */
    private CustomerLocal map(ResultSet rs) throws SQLException {

        // server_id is checked through getObject because getLong returns 0 for SQL NULL, which
        // would hide a missing id. updated_at must hold parseable text, which bind always writes.
        CustomerLocal c = new CustomerLocal(
                rs.getLong("local_id"),
                rs.getObject("server_id") == null ? null : rs.getLong("server_id"),
                rs.getString("first_name"),
                rs.getString("last_name"),
                rs.getString("email"),
                rs.getString("phone"),
                rs.getString("status"),
                rs.getString("address_line"),
                rs.getString("city"),
                rs.getString("zip_code"),
                rs.getString("note"),
                OffsetDateTime.parse(rs.getString("updated_at")),
                rs.getInt("version"),
                rs.getInt("dirty") == 1,
                rs.getInt("deleted") == 1
        );

        // stored string value -> ClientEntityRef
        String clientRef = rs.getString("client_ref");
        // A NULL or blank client_ref leaves the reference unset rather than creating an empty one.
        if (clientRef != null && !clientRef.isBlank()) {
            c.setClientRef(ClientEntityRef.of(clientRef));
        }
        c.setSyncError(rs.getString("sync_error"));
        // conflict_type is passed on as the stored text; bind wrote it as the enum name.
        c.setConflictType(rs.getString("conflict_type"));

        return c;
    }
}
