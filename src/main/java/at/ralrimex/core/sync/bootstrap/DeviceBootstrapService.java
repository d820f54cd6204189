/*
 * Registers this device with the server on its first start and keeps the result in the local
 * device repository. bootstrap returns at once if a device is already stored. Otherwise it
 * generates a random fingerprint, sends it with the descriptor's type, name and app version and
 * the configured location, and stores the server's reply together with that fingerprint.
 * getRegisteredDevice reads back that stored record, so it only succeeds after a bootstrap has
 * completed.
 */
package at.ralrimex.core.sync.bootstrap;

import at.ralrimex.core.api.DeviceApiClient;
import at.ralrimex.core.config.DeviceDescriptor;
import at.ralrimex.core.models.DeviceLocal;
import at.ralrimex.core.repo.interfaces.DeviceLocalRepository;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.device.DeviceRegistrationRequest;
import at.ralrimex.domain.sync.payload.device.DeviceRegistrationResponse;

import java.util.Optional;
import java.util.UUID;

public class DeviceBootstrapService {

    private final DeviceLocalRepository repo;
    private final DeviceApiClient api;
    private final LocationId locationId;
    private final DeviceDescriptor device;

    public DeviceBootstrapService(
            DeviceLocalRepository repo,
            DeviceApiClient api,
            LocationId locationId,
            DeviceDescriptor device
    ) {
        this.repo = repo;
        this.api = api;
        this.locationId = locationId;
        this.device = device;
    }

    /**
     * Ensures that this device is registered and persisted locally.
     * Safe to call on every startup.
     */
    public void bootstrap() {

        // Any stored device means an earlier bootstrap reached its insert, so repeated startup
        // calls return here without contacting the server.
        Optional<DeviceLocal> existing = repo.get();
        if (existing.isPresent()) {
            // Already registered → nothing to do
            return;
        }

        // --- First start on this physical device ---

        String fingerprint = UUID.randomUUID().toString();

        // The fingerprint is created only on this first-start path and is kept for the local
        // record, because the response fields read below do not return it.
        DeviceRegistrationRequest req =
                new DeviceRegistrationRequest(
                        fingerprint,
                        device.deviceType().name(),
                        locationId.value(),
                        device.appVersion(),
                        device.name()
                );

        // If register throws, nothing is inserted, so the next bootstrap call starts over with a
        // new fingerprint.
        DeviceRegistrationResponse resp = api.register(req);

        // The device id, name, location fields and last sync time are stored as the server
        // returned them, not taken from the local descriptor.
        DeviceLocal registeredDevice =
                DeviceLocal.registered(
                        resp.deviceId(),          // DeviceId
                        fingerprint,              // deviceFingerprint
                        resp.deviceName(),        // deviceName
                        resp.locationId(),        // locationId
                        resp.locationName(),      // locationName
                        resp.parentLocationName(),// parentLocationName
                        resp.lastSyncAt()         // lastSyncedAt
                );

        repo.insert(registeredDevice);
    }

    /**
     * Returns the locally registered device.
     * Throws if device was not successfully registered yet.
     */
    public DeviceLocal getRegisteredDevice() {
        // Throws a RuntimeException while bootstrap has not yet stored a device.
        return repo.get()
                .orElseThrow(() -> new RuntimeException("Device not registered"));
    }
}
