/*
 * Immutable payload a device sends to register itself at a location.
 */
package at.ralrimex.domain.sync.payload.device;

public record DeviceRegistrationRequest(
        String fingerprint,
        String deviceType,
        Long locationId,
        String appVersion,
        String deviceName
) {
}
