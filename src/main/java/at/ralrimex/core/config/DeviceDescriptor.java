/*
 * Immutable value carrying a device's name, app version and type.
 */
package at.ralrimex.core.config;

import at.ralrimex.domain.identity.DeviceType;

public record DeviceDescriptor(
        String name,
        String appVersion,
        DeviceType deviceType
) {}
