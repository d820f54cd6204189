/*
 * Declares storage for the single local device record: an optional read, an insert and a setter
 * for its device id.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.DeviceLocal;

import java.util.Optional;

public interface DeviceLocalRepository {
    Optional<DeviceLocal> get();
    void insert(DeviceLocal device);

    /** Setzt device_id (persistente Server-Identity). */
    void updateDeviceId(Long deviceId);
}
