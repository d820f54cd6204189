/*
 * Stores the registration details of this device in the SQLite table device_local and reads them
 * back. get reads one row into a DeviceLocal, insert writes one, and updateDeviceId sets device_id
 * on every row in the table, since its UPDATE has no WHERE clause. Timestamps are kept as ISO-8601
 * text, and a NULL column comes back as null. Connections are closed only when the provider
 * reports no transaction connection.
 */
package at.ralrimex.core.repo.implementation;

import at.ralrimex.core.models.DeviceLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.interfaces.DeviceLocalRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.util.Optional;

public class DeviceLocalRepositoryImpl implements DeviceLocalRepository {

    private final SQLiteDataSourceProvider provider;

    public DeviceLocalRepositoryImpl(SQLiteDataSourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public Optional<DeviceLocal> get() {

        // Reads without ORDER BY, so if the table holds more than one row, which row is returned
        // is not defined.
        final String sql = """
            SELECT device_id, fingerprint, device_name, location_id, registered_at, location_name, parent_location_name, last_sync_at
            FROM device_local
            LIMIT 1
        """;

        Connection c = provider.getConnection();
        boolean ownConnection = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // An empty table means the device has not been registered yet, so the result is empty
            // instead of an exception.
            if (!rs.next()) {
                return Optional.empty();
            }

            // device_id and location_id are read as Long objects so a SQL NULL becomes null
            // instead of 0.
            DeviceLocal device = new DeviceLocal(
                    rs.getObject("device_id", Long.class),
                    rs.getString("fingerprint"),
                    rs.getString("device_name"),
                    rs.getObject("location_id", Long.class),
                    rs.getString("registered_at") != null
                    ? OffsetDateTime.parse(rs.getString("registered_at"))
                    : null,
                    rs.getString("location_name"),
                    rs.getString("parent_location_name"),
                    rs.getString("last_sync_at") != null
                    ? OffsetDateTime.parse(rs.getString("last_sync_at"))
                    : null
            );

            return Optional.of(device);

        } catch (Exception e) {

            throw new RuntimeException("Failed to load device_local", e);

        } finally {

            if (ownConnection) {
                try { c.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public void insert(DeviceLocal device) {

        final String sql = """
            INSERT INTO device_local(device_id, fingerprint, device_name, location_id, registered_at, location_name, parent_location_name, last_sync_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """;

        Connection c = provider.getConnection();
        boolean ownConnection = !provider.hasTxConnection();

        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setObject(1, device.getDeviceId());
            ps.setString(2, device.getFingerprint());
            ps.setString(3, device.getDeviceName());
            ps.setObject(4, device.getLocationId());
            // registeredAt must be set, because toString is called on it directly; lastSyncAt may
            // be null and is stored as NULL.
            ps.setString(5, device.getRegisteredAt().toString());
            ps.setString(6, device.getLocationName());
            ps.setString(7, device.getParentLocationName());
            ps.setString(8, device.getLastSyncAt() != null ? device.getLastSyncAt().toString() : null);
            ps.executeUpdate();

        } catch (Exception e) {

            throw new RuntimeException("Failed to insert device_local", e);

        } finally {

            if (ownConnection) {
                try { c.close(); } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public void updateDeviceId(Long deviceId) {

        final String sql = """
            UPDATE device_local
            SET device_id = ?
        """;

        Connection c = provider.getConnection();
        boolean ownConnection = !provider.hasTxConnection();

        // Changes device_id on every row and leaves the other columns as they are.
        try (PreparedStatement ps = c.prepareStatement(sql)) {

            ps.setObject(1, deviceId);
            ps.executeUpdate();

        } catch (Exception e) {

            throw new RuntimeException("Failed to update device_id", e);

        } finally {

            if (ownConnection) {
                try { c.close(); } catch (Exception ignore) {}
            }
        }
    }
}
