/*
 * Decides at launch whether the desktop client needs setup, has a local database bound to a
 * different device, or can go to login. It does this by comparing the runtime config with the
 * device record stored in the local SQLite database. getEnvironmentMismatchMessage only reports
 * text built by the most recent determineMode call, so that call must come first. The remaining
 * methods delegate to the shared DesktopAppConfig instance.
 */
package at.ralrimex.ui.startup;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.config.DesktopRuntimeConfig;
import at.ralrimex.core.models.DeviceLocal;
import at.ralrimex.core.repo.SQLiteDataSourceProvider;
import at.ralrimex.core.repo.implementation.DeviceLocalRepositoryImpl;

import java.util.Optional;

public class DesktopStartupService {

    /**
     * Non-null only after a determineMode call that returned ENVIRONMENT_MISMATCH.
     */
    private String environmentMismatchMessage;

    /**
     * Determines in which startup mode the desktop app currently is:
     *
     * - SETUP_REQUIRED: there is no usable runtime config or no device stored in the local DB
     * - ENVIRONMENT_MISMATCH: there is a local DB, but it does not match current runtime config
     * - LOGIN_REQUIRED: runtime + local DB are consistent
     */
    public StartupMode determineMode() {
        // Cleared first so a message from an earlier call never survives a later result of another
        // mode.
        environmentMismatchMessage = null;
        if (!DesktopRuntimeConfig.hasUsableConfig()) {
            return StartupMode.SETUP_REQUIRED;
        }
        DesktopRuntimeConfig runtime = DesktopRuntimeConfig.load();
        // A fresh provider and repository are built on every call from the runtime's database
        // path, so the check reads whichever database the current config names.
        SQLiteDataSourceProvider provider = new SQLiteDataSourceProvider(runtime.getLocalDbPath());
        DeviceLocalRepositoryImpl repo = new DeviceLocalRepositoryImpl(provider);
        Optional<DeviceLocal> existing = repo.get();
        // A usable config with no stored device still counts as setup required.
        if (existing.isEmpty()) {
            return StartupMode.SETUP_REQUIRED;
        }
        DeviceLocal device = existing.get();

        if (isMismatch(runtime, device)) {
            environmentMismatchMessage = buildMismatchMessage(runtime, device);
            return StartupMode.ENVIRONMENT_MISMATCH;
        }
        return StartupMode.LOGIN_REQUIRED;
    }

    public void resetAppConfig() {
        DesktopAppConfig.reset();
    }

    /**
     * Runs the device bootstrap of the app config.
     */
    public void ensureDeviceBootstrapped() {
        DesktopAppConfig.getInstance().getDeviceBootstrapService().bootstrap();
    }

    public String resolveRegisteredDeviceTitle() {
        String locationName = DesktopAppConfig.getInstance().getDeviceBootstrapService()
                .getRegisteredDevice()
                .getLocationName();
        // Uses a fixed placeholder when the registered device has no location name.
        return "RalriMex+ Desktop - " + (locationName != null ? locationName : "Unknown Location");
    }

    public String getEnvironmentMismatchMessage() {
        return environmentMismatchMessage;
    }

    //              --- PRIVATE HELPERS ---

    private boolean isMismatch(DesktopRuntimeConfig runtime, DeviceLocal storedDevice) {
        // A null stored value never counts as a mismatch; only a non-null stored value differing
        // from the runtime one does, e.g. stored name "A" against runtime "B".
        boolean locationMismatch = storedDevice.getLocationId() != null
                && !storedDevice.getLocationId().equals(runtime.getLocationId());
        boolean deviceNameMismatch = storedDevice.getDeviceName() != null
                && !storedDevice.getDeviceName().equals(runtime.getDeviceName());
        return locationMismatch || deviceNameMismatch;
    }

    private String buildMismatchMessage(DesktopRuntimeConfig runtime, DeviceLocal storedDevice) {
        // The four placeholders are filled in order: stored name, stored location id, runtime
        // name, runtime location id.
        return """
            This local client database is already registered to another device environment.

            Stored DB registration:
            - device name: %s
            - location id: %s

            Current runtime config:
            - device name: %s
            - location id: %s

            To protect offline data, RalriMex+ will not silently rebind this DB.
            Use a different device name to create a new managed local environment,
            or explicitly reset this client environment if you really want to replace it.
            """.formatted(
                nullSafe(storedDevice.getDeviceName()),
                nullSafe(storedDevice.getLocationId()),
                nullSafe(runtime.getDeviceName()),
                nullSafe(runtime.getLocationId())
        );
    }

    private String nullSafe(Object value) {
        // Prints "n/a" rather than the "null" String.valueOf would give.
        return value == null ? "n/a" : String.valueOf(value);
    }

}
