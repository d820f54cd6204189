/*
 * Immutable reply to a device registration, echoing the device and location details plus the last
 * sync time.
 */
package at.ralrimex.domain.sync.payload.device;

import java.time.OffsetDateTime;

public record DeviceRegistrationResponse(
        Long deviceId,
        String deviceName,
        Long locationId,
        String locationName,
        String parentLocationName,
        OffsetDateTime lastSyncAt
) {
}
