/*
 * Reads the single device record from DeviceLocalRepository on every call and returns its server
 * device id, name or location id, throwing IllegalStateException when no record exists.
 */
package at.ralrimex.core.auth;

import at.ralrimex.core.models.DeviceLocal;
import at.ralrimex.core.repo.interfaces.DeviceLocalRepository;

public class DesktopDeviceContext {

    private final DeviceLocalRepository deviceRepo;

    public DesktopDeviceContext(DeviceLocalRepository deviceRepo) {
        this.deviceRepo = deviceRepo;
    }

    /**
     * Returns a primitive, so a record without a server device id is rejected here rather than
     * failing on unboxing.
     */
    public long requireRegisteredDeviceId() {
        DeviceLocal device = deviceRepo.get()
                .orElseThrow(() -> new IllegalStateException("No registered desktop device found"));

        if (device.getDeviceId() == null) {
            throw new IllegalStateException("Registered desktop device has no server device id");
        }

        return device.getDeviceId();
    }

    public String requireRegisteredDeviceName() {
        DeviceLocal device = deviceRepo.get()
                .orElseThrow(() -> new IllegalStateException("No registered desktop device found"));

        // Unlike the other two methods, the name is returned without a null check.
        return device.getDeviceName();
    }

    public long requireRegisteredLocationId() {
        DeviceLocal device = deviceRepo.get()
                .orElseThrow(() -> new IllegalStateException("No registered desktop device found"));

        if (device.getLocationId() == null) {
            throw new IllegalStateException("Registered desktop device has no location id");
        }

        return device.getLocationId();
    }
}
