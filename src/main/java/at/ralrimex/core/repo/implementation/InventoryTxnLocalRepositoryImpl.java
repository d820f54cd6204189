/*
 * Stores and reads inventory transaction rows in the local SQLite table inventory_txn_local, and
 * keeps per-scope last-sync timestamps in sync_state. Local code writes rows through insert, and
 * sync writes them through upsertFromServer. That method reconciles a server record with an
 * existing row in a fixed order: by server id, then by client ref, then by a provisional row with
 * the same unit, rental and delta. Only when none of these match does it insert a new row. Each
 * method borrows a connection from the provider and closes it only when no transaction connection
 * is active, so calls can join an enclosing transaction. Shared helpers handle parameter binding,
 * list queries and row mapping, and every failure is rethrown as a RuntimeException.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.sync.context.InventorySyncContext;
import at.ralrimex.core.sync.mapper.InventorySyncDataMapper;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound to one location at construction; most statements filter on that location, and every
 * inserted row is stamped with it.
 */
public class InventoryTxnLocalRepositoryImpl implements InventoryTxnLocalRepository {

    /**
     * Supplies connections, and through hasTxConnection it decides whether each method closes the
     * connection it used.
     */
    private final SQLiteDataSourceProvider provider;
    /**
     * Written into location_id on insert and bound as the location filter; it is never read from
     * the transaction objects themselves.
     */
    private final LocationId locationId;
    private final Logger log = LoggerFactory.getLogger(InventoryTxnLocalRepositoryImpl.class);

    public InventoryTxnLocalRepositoryImpl(SQLiteDataSourceProvider provider, LocationId locationId) {
        this.provider = provider;
        this.locationId = locationId;
    }

    /**
     * Unwraps the id to a primitive so it can be passed to setLong.
     */
    private long loc() {
        return locationId.value();
    }

    @Override
    public InventoryTxnLocal insert(InventoryTxnLocal txn) {

        // The 21 placeholders follow the column list in order. local_id is left out so SQLite
        // assigns it, and it is read back through the generated keys.
        final String sql = """
            INSERT INTO inventory_txn_local
            (location_id,
             server_id, client_ref,
             product_local_id, product_server_id,
             product_unit_local_id, product_unit_server_id,
             rental_local_id, rental_server_id,
             delta, reason, origin, projection_ref, created_by_server_id,
             created_at, updated_at, version,
             dirty, deleted, sync_error, conflict_type)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        Connection c = provider.getConnection();
        // When a transaction connection is active, the connection is left open for the transaction
        // owner; otherwise this method closes it in finally.
        boolean close = !provider.hasTxConnection();

        // RETURN_GENERATED_KEYS is needed so that the new local_id can be read back after
        // executeUpdate.
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // The location comes from this repository, not from the transaction object, so any
            // location held on txn is not used.
            ps.setLong(1, loc());

            // Nullable Long ids go through setObject so that a null becomes SQL NULL; setLong
            // would need a primitive and fail on null.
            ps.setObject(2, txn.getServerId());
            // The client ref is stored as its plain string value, and an absent ref is written as
            // a VARCHAR NULL.
            if (txn.getClientRef() != null) {
				ps.setString(3, txn.getClientRef().value());
			} else {
				ps.setNull(3, Types.VARCHAR);
			}

            ps.setObject(4, txn.getProductLocalId());
            ps.setObject(5, txn.getProductServerId());

            ps.setObject(6, txn.getProductUnitLocalId());
            ps.setObject(7, txn.getProductUnitServerId());

            ps.setObject(8, txn.getRentalLocalId());
            ps.setObject(9, txn.getRentalServerId());

            ps.setInt(10, txn.getDelta());
            ps.setString(11, txn.getReason());
            ps.setString(12, txn.getOrigin());
            ps.setString(13, txn.getProjectionRef());
            ps.setObject(14, txn.getCreatedByServerId());

            // A missing createdAt defaults to the current UTC time. The value is stored as
            // ISO-8601 text from toString, which map later reads back with OffsetDateTime.parse.
            ps.setString(15, (txn.getCreatedAt() != null ? txn.getCreatedAt() : OffsetDateTime.now(ZoneOffset.UTC)).toString());
            // Unlike createdAt, a missing updatedAt gets no default and stays NULL.
            ps.setString(16, txn.getUpdatedAt() != null ? txn.getUpdatedAt().toString() : null);
            ps.setInt(17, txn.getVersion());

            // The flags are written with setBoolean; queries such as findDirty and
            // countDirtyByProductLocalId test them with dirty = 1.
            ps.setBoolean(18, txn.isDirty());
            ps.setBoolean(19, txn.isDeleted());
            ps.setString(20, txn.getSyncError());
            ps.setString(21, txn.getConflictType());

            ps.executeUpdate();

            // The generated key is copied into the same object that was passed in, and that object
            // is returned; the row is not re-read.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) txn.setLocalId(keys.getLong(1));
            }

            return txn;

        } catch (Exception e) {
            // Any failure, SQL or otherwise, is rethrown unchecked with the original exception
            // kept as its cause.
            throw new RuntimeException("insert inventory txn failed", e);
        } finally {
            // Close failures are swallowed so they cannot hide the result or the exception already
            // thrown.
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }
    
    /**
     * Counts pending rows for one product at this location, whatever their origin, unlike
     * findDirty. COUNT always yields one row, so the fallback to 0 only covers an empty result
     * set. A null productLocalId fails while being unboxed for setLong and surfaces as the wrapped
     * RuntimeException.
     */
    @Override
    public int countDirtyByProductLocalId(Long productLocalId) {
        final String sql = """
            SELECT COUNT(*)
            FROM inventory_txn_local
            WHERE dirty = 1
              AND product_local_id = ?
              AND location_id = ?
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, productLocalId);
            ps.setLong(2, loc());

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            throw new RuntimeException("Dirty txn count failed", e);
        } finally {
            if (close) try { c.close(); } catch (Exception ignore) {}
        }
    }


    /**
     * Rows come back ordered by the created_at text in descending order, with no tie-breaker.
     */
    @Override
    public List<InventoryTxnLocal> findByRentalLocalId(Long rentalLocalId) {
        final String sql = """
            SELECT * FROM inventory_txn_local
            WHERE rental_local_id = ? AND location_id = ?
            ORDER BY created_at DESC
            """;
        return queryList(sql, rentalLocalId, loc());
    }

    @Override
    public List<InventoryTxnLocal> findByProductLocalId(Long productLocalId) {
        final String sql = """
            SELECT * FROM inventory_txn_local
            WHERE product_local_id = ? AND location_id = ?
            ORDER BY created_at DESC
            """;
        return queryList(sql, productLocalId, loc());
    }

    /**
     * Only dirty rows with origin CLIENT_STRUCTURAL are returned, so dirty projection rows and
     * SERVER rows are left out. SQLite sorts NULLs as smallest, so rows with NULL updated_at come
     * last in this descending order.
     */
    @Override
    public List<InventoryTxnLocal> findDirty() {
        final String sql = """
            SELECT * FROM inventory_txn_local
            WHERE dirty = 1 AND location_id = ?
            AND origin = 'CLIENT_STRUCTURAL'
            ORDER BY updated_at DESC
            """;
        return queryList(sql, loc());
    }

    @Override
    public List<InventoryTxnLocal> findAll() {
        // Rows with equal created_at are ordered by local_id, highest first, so the later insert
        // comes first.
        final String sql = """
            SELECT *
            FROM inventory_txn_local
            WHERE location_id = ?
            ORDER BY created_at DESC, local_id DESC
        """;
        return queryList(sql, loc());
    }

    /**
     * Returns the first matching row at this location, or null. If several rows share a client
     * ref, LIMIT 1 returns just one of them.
     */
    @Override
    public InventoryTxnLocal findByClientRef(String clientRef) {
        final String sql = """
            SELECT * FROM inventory_txn_local
            WHERE client_ref = ? AND location_id = ?
            LIMIT 1
            """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, clientRef);
            ps.setLong(2, loc());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        } catch (Exception e) {
            throw new RuntimeException("findByClientRef failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }
    
    /**
     * serverId is bound with setObject, so a null binds NULL. Because server_id = NULL is never
     * true in SQL, a null id yields null here.
     */
    @Override
    public InventoryTxnLocal findByServerId(Long serverId) {
        final String sql = """
            SELECT * FROM inventory_txn_local
            WHERE server_id = ? AND location_id = ?
            LIMIT 1
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, serverId);
            ps.setLong(2, loc());

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }

        } catch (Exception e) {
            throw new RuntimeException("findByServerId failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * upsertFromServer uses this to re-read a row after bindServerId, so the caller sees the
     * updated columns.
     */
    @Override
    public InventoryTxnLocal findByLocalId(Long localId) {

        final String sql = """
            SELECT * FROM inventory_txn_local
            WHERE local_id = ? AND location_id = ?
            LIMIT 1
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, localId);
            ps.setLong(2, loc());

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }

        } catch (Exception e) {
            throw new RuntimeException("findByLocalId failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Matching runs in order, and the first hit wins: an existing server id, then the client ref,
     * then, only when there is no client ref, a provisional row found through
     * InventorySyncContext. If nothing matches, a new SERVER row is inserted. A null input returns
     * null without touching the database.
     */
    @Override
    public InventoryTxnLocal upsertFromServer(InventoryTxnSyncData data) {
        if (data == null) return null;

        // 1. Try match by serverId (already synced txn)
        if (data.id() != null) {  // id = serverId
            // An already-synced row is returned as it is, and the fields in data are not applied
            // to it.
            InventoryTxnLocal existingByServer = findByServerId(data.id());
            if (existingByServer != null) {
                return existingByServer; 
            }
        }

        // 2. Try match by clientRef
        String clientRef = data.clientRef() != null ? data.clientRef().value() : null;
        if(clientRef == null) {
        	log.debug("✅ Inserting server-origin txn id={} reason={}", data.id(), data.reason());
        }

        // When a local row carries the same client ref, it is the local original of this server
        // transaction. It is bound rather than duplicated.
        if (clientRef != null) {
            InventoryTxnLocal local = findByClientRef(clientRef);
            log.debug("🟩‼️Server txn clientRef={}  → local match: {}", clientRef, local != null);
            if (local != null) {
                // bind serverId to the existing local record
                bindServerId(local.getLocalId(), data.id(), data.version());
                // bindServerId has cleared dirty, sync_error and conflict_type and set the
                // version, so the row is re-read to return those values.
                return findByLocalId(local.getLocalId());
            }
        }
        
     // Post-Sync provisional mapping
        if (clientRef == null) {
            // Both the unit and the rental must resolve to local rows through the sync context; if
            // either is missing, no provisional match is tried.
            ProductUnitLocal u = InventorySyncContext.findUnitByServerId(data.productUnitId());
            RentalLocal r = InventorySyncContext.findRentalByServerId(data.rentalId());

            if (u != null && r != null) {

                Long unitLocalId = u.getLocalId();
                Long rentalLocalId = r.getLocalId();

                // Matches an unbound row with the same unit, rental and delta. For example, a
                // server delta of -1 for unit U and rental R binds to a local unbound -1 row for U
                // and R, but not to a -2 row.
                InventoryTxnLocal provisional =
                    findEquivalentProvisionalTxn(unitLocalId, rentalLocalId, data.delta());

                if (provisional != null) {
                    log.debug("🟩 🔁 Binding server txn {} to provisional local txn {}",
                              data.id(), provisional.getLocalId());
                    bindServerId(provisional.getLocalId(), data.id(), data.version());
                    return findByLocalId(provisional.getLocalId());
                }
            }
        }

        // 3. No match → insert from server snapshot
        InventoryTxnLocal inserted = InventorySyncDataMapper.fromSyncData(data);

        
        // An unresolved product does not stop the insert; it is only logged.
        if (inserted.getProductLocalId() == null) {
        	log.warn("🟩 ❌ Server txn {} could not resolve productServerId={}",data.id(), data.productId());
		}
        
        // insert writes the object's own flags, so whatever markSynced sets is what gets stored.
        inserted.markSynced();
        log.debug("✅ Merging server txn:serverId:{}, productServerId: {}, productLocalId(resolved):{}",data.id(),data.productId(), inserted.getProductLocalId());
        // The origin is forced to SERVER, overriding the mapper's value. This keeps the row out of
        // findDirty and out of both projection deletes.
        inserted.setOrigin("SERVER");
        // insert assigns the local id on this same object, so the returned value carries it.
        insert(inserted);
        return inserted;
    }


    /**
     * Marks a row as synced: it takes the server id and version, clears dirty, the error and the
     * conflict, and stamps updated_at with the current UTC time. An id that matches no row at this
     * location updates nothing, and no error is raised.
     */
    @Override
    public void bindServerId(Long localId, Long serverId, int version) {
        final String sql = """
            UPDATE inventory_txn_local
            SET server_id = ?,
                version = ?,
                dirty = 0,
                sync_error = NULL,
                conflict_type = NULL,
                updated_at = ?
            WHERE local_id = ? AND location_id = ?
            """;

        execUpdate(sql, ps -> {
            ps.setObject(1, serverId);
            ps.setInt(2, version);
            ps.setString(3, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setObject(4, localId);
            ps.setLong(5, loc());
        }, "bindServerId failed");
    }

    /**
     * Clearing dirty keeps the row out of findDirty. The server id is left unchanged, and
     * conflict_type and sync_error record why the row stopped syncing.
     */
    @Override
    public void markConflict(Long localId, String conflictType, String syncError) {
        final String sql = """
            UPDATE inventory_txn_local
            SET conflict_type = ?,
                sync_error = ?,
                dirty = 0,
                updated_at = ?
            WHERE local_id = ? AND location_id = ?
            """;

        execUpdate(sql, ps -> {
            ps.setString(1, conflictType);
            ps.setString(2, syncError);
            ps.setString(3, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setObject(4, localId);
            ps.setLong(5, loc());
        }, "markConflict failed");
    }

    /**
     * sync_state is not filtered by location. The result is null when the scope has no row or its
     * stored value is NULL; otherwise the stored text is parsed.
     */
    @Override
    public OffsetDateTime getLastSyncAt(String scope) {
        final String sql = "SELECT last_sync_at FROM sync_state WHERE scope = ? LIMIT 1";

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, scope);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                String ts = rs.getString(1);
                return ts == null ? null : OffsetDateTime.parse(ts);
            }
        } catch (Exception e) {
            throw new RuntimeException("getLastSyncAt failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Upserts on scope, and a null time means the current UTC time. SQLite accepts ON
     * CONFLICT(scope) only if scope is unique in sync_state.
     */
    @Override
    public void setLastSyncAt(String scope, OffsetDateTime at) {
        final String sql = """
            INSERT INTO sync_state(scope, last_sync_at)
            VALUES (?, ?)
            ON CONFLICT(scope) DO UPDATE SET last_sync_at = excluded.last_sync_at
            """;

        execUpdate(sql, ps -> {
            ps.setString(1, scope);
            ps.setString(2, (at != null ? at : OffsetDateTime.now(ZoneOffset.UTC)).toString());
        }, "setLastSyncAt failed");
    }

    // ----------------- helpers -----------------
    
    private InventoryTxnLocal findEquivalentProvisionalTxn(
    	    Long productUnitLocalId,
    	    Long rentalLocalId,
    	    int delta
    	) {
    	    // server_id IS NULL restricts the search to rows not yet bound to a server
    	    // transaction. There is no origin or reason filter, and LIMIT 1 picks one row if
    	    // several qualify.
    	    final String sql = """
    	        SELECT *
    	        FROM inventory_txn_local
    	        WHERE server_id IS NULL
    	          AND location_id = ?
    	          AND delta = ?
    	          AND rental_local_id = ?
    	          AND product_unit_local_id = ?
    	        LIMIT 1
    	    """;
    	    
    	    log.debug("🟩 🔎 Searching provisional match rental={} unit={} delta={}",
    	            rentalLocalId, productUnitLocalId, delta);


    	    Connection c = provider.getConnection();
    	    boolean close = !provider.hasTxConnection();

    	    try (PreparedStatement ps = c.prepareStatement(sql)) {
    	        // The bind order follows the placeholders (location, delta, rental, unit), which
    	        // differs from the order of the method's parameters.
    	        ps.setLong(1, loc());
    	        ps.setInt(2, delta);
    	        ps.setObject(3, rentalLocalId);
    	        ps.setObject(4, productUnitLocalId);

    	        try (ResultSet rs = ps.executeQuery()) {
    	            return rs.next() ? map(rs) : null;
    	        }

    	    } catch (Exception e) {
    	        throw new RuntimeException("findEquivalentProvisionalTxn failed", e);
    	    } finally {
    	        try { if (close) c.close(); } catch (Exception ignore) {}
    	    }
    	}


    
    /**
     * Fills in the unit's server id only on UNIT_CREATE rows that still lack one; rows already
     * bound are left alone. dirty is not changed, so a pending row stays pending.
     */
    @Override
    public void bindProductUnitServerIdByLocalUnitId(
            Long productUnitLocalId,
            Long productUnitServerId
    ) {
        final String sql = """
            UPDATE inventory_txn_local
            SET product_unit_server_id = ?,
                updated_at = ?
            WHERE product_unit_local_id = ?
              AND product_unit_server_id IS NULL
              AND reason = 'UNIT_CREATE'
              AND location_id = ?
        """;

        execUpdate(sql, ps -> {
            ps.setObject(1, productUnitServerId);
            ps.setString(2, OffsetDateTime.now(ZoneOffset.UTC).toString());
            ps.setObject(3, productUnitLocalId);
            ps.setLong(4, loc());
        }, "bindProductUnitServerIdByLocalUnitId failed");
    }

    /**
     * Shared write template: the binder lambda fills the parameters, and the affected-row count is
     * discarded, so an update that matches zero rows looks the same as a successful one.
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
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Parameters are bound by position with setObject, so callers must pass them in placeholder
     * order. No rows gives an empty list, never null.
     */
    private List<InventoryTxnLocal> queryList(String sql, Object... params) {
        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
            }
            List<InventoryTxnLocal> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
            return list;

        } catch (Exception e) {
            throw new RuntimeException("queryList failed", e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }
    
    /**
     * Removes unsynced CLIENT_PROJECTION rows with the listed reasons for one rental. Rows already
     * bound to a server id survive. This delete has no location filter, and a null rental returns
     * before any connection is taken.
     */
    @Override
    public void deleteProjectionByRentalLocalId(Long rentalLocalId) {
        if (rentalLocalId == null) return;

        final String sql = """
            DELETE FROM inventory_txn_local
            WHERE rental_local_id = ?
              AND server_id IS NULL
              AND origin = 'CLIENT_PROJECTION'
              AND reason IN (
                    'ADD_LINE',
                    'INCREASE_LINE_QTY',
                    'DECREASE_LINE_QTY',
                    'RETURN_LINE_UI',
                    'RETURN_RENTAL_UI',
                    'ORDER_CONVERSION'
              )
              AND origin = 'CLIENT_PROJECTION'
        """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, rentalLocalId);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete projection txns for rental " + rentalLocalId, e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }
    
    /**
     * Removes the same kind of unsynced projection rows, selected by projection_ref instead of by
     * rental, with no location filter. A null ref does nothing.
     */
    @Override
	public void deleteProjectionByProjectionRef(String projectionRef) {
        if (projectionRef == null) {
            return;
        }

        final String sql = """
                DELETE FROM inventory_txn_local
                WHERE projection_ref = ?
                  AND server_id IS NULL
                  AND origin = 'CLIENT_PROJECTION'
                  AND reason IN ('ADD_LINE', 'INCREASE_LINE_QTY', 'DECREASE_LINE_QTY',
                                 'RETURN_LINE_UI', 'RETURN_RENTAL_UI', 'ORDER_CONVERSION')
            """;

        Connection c = provider.getConnection();
        boolean close = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, projectionRef);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete projection txns for rental with ref: " + projectionRef, e);
        } finally {
            try { if (close) c.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Lets the binding lambdas throw the checked exceptions that PreparedStatement setters
     * declare, which a standard Consumer would not allow.
     */
    private interface Binder {
        void bind(PreparedStatement ps) throws Exception;
    }
    /**
     * Nullable integer columns are read with getObject and converted through Number, so NULL stays
     * null instead of becoming 0 as getLong would give, whatever boxed integer type the driver
     * returns.
     */
    private InventoryTxnLocal map(ResultSet rs) throws Exception {

        Long localId = rs.getLong("local_id");

        Object sid = rs.getObject("server_id");
        Long serverId = sid == null ? null : ((Number) sid).longValue();
        
        LocationId locationId = LocationId.of(rs.getLong("location_id"));

        String cr = rs.getString("client_ref");
        ClientEntityRef clientRef = cr != null ? ClientEntityRef.of(cr) : null;

        Object pl = rs.getObject("product_local_id");
        Long productLocalId = pl == null ? null : ((Number) pl).longValue();

        Object ps = rs.getObject("product_server_id");
        Long productServerId = ps == null ? null : ((Number) ps).longValue();

        Object ul = rs.getObject("product_unit_local_id");
        Long productUnitLocalId = ul == null ? null : ((Number) ul).longValue();

        Object us = rs.getObject("product_unit_server_id");
        Long productUnitServerId = us == null ? null : ((Number) us).longValue();

        Object rl = rs.getObject("rental_local_id");
        Long rentalLocalId = rl == null ? null : ((Number) rl).longValue();

        Object rsid = rs.getObject("rental_server_id");
        Long rentalServerId = rsid == null ? null : ((Number) rsid).longValue();

        // delta and version are read with getInt, so a NULL in either column becomes 0.
        int delta = rs.getInt("delta");
        String reason = rs.getString("reason");
        String origin = rs.getString("origin");
        String projectionRef = rs.getString("projection_ref");

        Object createdBy = rs.getObject("created_by_server_id");
        Long createdByServerId = createdBy == null ? null : ((Number) createdBy).longValue();

        // Timestamps are parsed from the ISO text written by this class; text in any other form
        // makes parse throw, and the calling method wraps the error.
        String ca = rs.getString("created_at");
        OffsetDateTime createdAt = ca == null ? null : OffsetDateTime.parse(ca);

        String ua = rs.getString("updated_at");
        OffsetDateTime updatedAt = ua == null ? null : OffsetDateTime.parse(ua);

        int version = rs.getInt("version");

        // The flags come back from the stored values tested as 1 by the dirty filters.
        boolean dirty = rs.getBoolean("dirty");
        boolean deleted = rs.getBoolean("deleted");

        String syncError = rs.getString("sync_error");
        String conflictType = rs.getString("conflict_type");
        
        // All 22 values are passed in a fixed order; when a column is added, keep this call, the
        // insert column list and its placeholders in step.
        return InventoryTxnLocal.rehydrate(
                localId, serverId, locationId, clientRef,
                productLocalId, productServerId,
                productUnitLocalId, productUnitServerId,
                rentalLocalId, rentalServerId,
                delta, reason, origin, projectionRef,
                createdByServerId,
                createdAt, updatedAt, version,
                dirty, deleted, syncError, conflictType
        );
    }

}
