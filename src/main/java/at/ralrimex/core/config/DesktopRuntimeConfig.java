/*
 * Resolves the desktop client's runtime settings and holds them as an immutable value with trimmed
 * text. load() reads a bundled classpath properties file and an optional properties file in the
 * user's home folder. It then picks each setting through resolve(), trying system properties,
 * environment variables, that external file, the bundled file and a hardcoded default, in that
 * order. saveExternal() writes a config into the third layer for later loads, and
 * hasUsableConfig() tells a caller whether setup is needed before load(). Local database paths are
 * derived per device from a sanitized device name.
 */
package at.ralrimex.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

public final class DesktopRuntimeConfig {

    private static final String APP_DIR = ".ralrimex-desktop";
    private static final String CONFIG_FILE = "desktop.properties";
    private static final String CLIENTS_DIR = "clients";
    private static final String DB_FILE_NAME = "ralrimex_local.db";

    private final String baseUrl;
    private final String localDbPath;
    private final Long locationId;
    private final String deviceName;
    private final String appVersion;
    private final String deviceType;

    public DesktopRuntimeConfig(
            String baseUrl,
            String localDbPath,
            Long locationId,
            String deviceName,
            String appVersion,
            String deviceType
    ) {
        // Every text value passes requireNonBlank, so null or blank throws
        // IllegalArgumentException and the stored value is trimmed, e.g. "  x " is kept as "x";
        // locationId only has to be non-null.
        this.baseUrl = requireNonBlank(baseUrl, "baseUrl");
        this.localDbPath = requireNonBlank(localDbPath, "localDbPath");
        this.locationId = Objects.requireNonNull(locationId, "locationId must not be null");
        this.deviceName = requireNonBlank(deviceName, "deviceName");
        this.appVersion = requireNonBlank(appVersion, "appVersion");
        this.deviceType = requireNonBlank(deviceType, "deviceType");
    }

    /**
     * Factory für den GUI-Setup-Flow.
     * Erzeugt eine Config mit einer automatisch abgeleiteten, device-spezifischen local_db.
     */
    public static DesktopRuntimeConfig forSetup(
            String baseUrl,
            Long locationId,
            String deviceName,
            String appVersion,
            String deviceType
    ) {
        // The database path is derived from deviceName rather than passed in, so a null or blank
        // deviceName makes sanitizeDeviceName throw before the constructor's own check runs.
        return new DesktopRuntimeConfig(
                baseUrl,
                managedDbPathFor(deviceName),
                locationId,
                deviceName,
                appVersion,
                deviceType
        );
    }

    /**
     * App-Start-Laden:
     *  1. System-Properties
     *  2. ENV-Variablen
     *  3. Extern: ~/.ralrimex-desktop/desktop.properties
     *  4. Gebündeltes Classpath-Default
     */
    public static DesktopRuntimeConfig load() {
        Properties bundled = new Properties();
        Properties external = new Properties();

        // A missing resource gives a null stream and leaves bundled empty, so settings fall
        // through to their hardcoded defaults; only a read error aborts.
        try (InputStream in = DesktopRuntimeConfig.class.getResourceAsStream("/desktop.properties")) {
            if (in != null) {
                bundled.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load bundled desktop.properties", e);
        }

        Path externalPath = getExternalConfigPath();
        // Without the external file this layer stays empty; an unreadable file stops startup with
        // a RuntimeException instead of quietly using defaults.
        if (Files.exists(externalPath)) {
            try (InputStream in = Files.newInputStream(externalPath)) {
                external.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Failed to load external desktop runtime config: " + externalPath, e);
            }
        }

        String baseUrl = resolve(
                new String[]{"ralrimex.baseUrl"},
                new String[]{"RALRIMEX_BASE_URL"},
                external.getProperty("ralrimex.baseUrl"),
                bundled.getProperty("ralrimex.baseUrl"),
                "http://localhost:8080"
        );

        // Both key names are accepted, and in each layer deviceName wins over deviceId; every
        // system property key is checked before any environment key. In a file, a present but
        // blank deviceName hides that file's deviceId, since getProperty only falls back when the
        // key is absent. The fallback is "Desktop-" plus the first 8 characters of a random UUID,
        // so it differs on each call when nothing is configured.
        String deviceName = resolve(
                new String[]{"ralrimex.deviceName", "ralrimex.deviceId"},
                new String[]{"RALRIMEX_DEVICE_NAME", "RALRIMEX_DEVICE_ID"},
                external.getProperty("ralrimex.deviceName", external.getProperty("ralrimex.deviceId")),
                bundled.getProperty("ralrimex.deviceName", bundled.getProperty("ralrimex.deviceId")),
                "Desktop-" + UUID.randomUUID().toString().substring(0, 8)
        );

        // Must come after the deviceName resolution because the default path depends on it; an
        // explicit localDb from any layer replaces it.
        String managedDefaultDbPath = managedDbPathFor(deviceName);

        String localDbPath = resolve(
                new String[]{"ralrimex.localDb"},
                new String[]{"RALRIMEX_LOCAL_DB"},
                external.getProperty("ralrimex.localDb"),
                bundled.getProperty("ralrimex.localDb"),
                managedDefaultDbPath
        );

        // Long.valueOf throws NumberFormatException for a non-numeric value from any layer, such
        // as "abc", which aborts load().
        Long locationId = Long.valueOf(resolve(
                new String[]{"ralrimex.locationId"},
                new String[]{"RALRIMEX_LOCATION_ID"},
                external.getProperty("ralrimex.locationId"),
                bundled.getProperty("ralrimex.locationId"),
                "1"
        ));

        String appVersion = resolve(
                new String[]{"ralrimex.appVersion"},
                new String[]{"RALRIMEX_APP_VERSION"},
                external.getProperty("ralrimex.appVersion"),
                bundled.getProperty("ralrimex.appVersion"),
                "1.2.2"
        );

        String deviceType = resolve(
                new String[]{"ralrimex.deviceType"},
                new String[]{"RALRIMEX_DEVICE_TYPE"},
                external.getProperty("ralrimex.deviceType"),
                bundled.getProperty("ralrimex.deviceType"),
                "JAVAFX_DESKTOP"
        );

        return new DesktopRuntimeConfig(
                baseUrl, localDbPath, locationId, deviceName, appVersion, deviceType
        );
    }

    /**
     * Prüft ob ausreichende Konfiguration vorhanden ist.
     */
    public static boolean hasUsableConfig() {
        // The file's presence alone counts as usable, even if keys are missing, because load()
        // fills gaps from the bundled file and defaults.
        if (Files.exists(getExternalConfigPath())) {
            return true;
        }

        // Passing null for the file and default layers limits the check to system properties and
        // environment variables, so without the external file all three of baseUrl, locationId and
        // deviceName must be set there.
        String sysBaseUrl = resolve(new String[]{"ralrimex.baseUrl"}, new String[]{"RALRIMEX_BASE_URL"}, null, null, null);
        String sysLocationId = resolve(new String[]{"ralrimex.locationId"}, new String[]{"RALRIMEX_LOCATION_ID"}, null, null, null);
        String sysDeviceName = resolve(new String[]{"ralrimex.deviceName", "ralrimex.deviceId"},
                new String[]{"RALRIMEX_DEVICE_NAME", "RALRIMEX_DEVICE_ID"}, null, null, null);

        return notBlank(sysBaseUrl) && notBlank(sysLocationId) && notBlank(sysDeviceName);
    }

    /**
     * Speichert die Laufzeit-Konfiguration in ~/.ralrimex-desktop/desktop.properties.
     */
    public static void saveExternal(DesktopRuntimeConfig config) {
        try {
            Path dir = getExternalConfigDir();
            // Creates the app folder under the user's home if needed, so opening the output stream
            // below does not fail on a missing directory.
            Files.createDirectories(dir);

            Properties props = new Properties();
            props.setProperty("ralrimex.baseUrl", config.getBaseUrl());
            props.setProperty("ralrimex.localDb", config.getLocalDbPath());
            props.setProperty("ralrimex.locationId", String.valueOf(config.getLocationId()));
            // The name is written under the deviceName key, so a reload finds it without the
            // deviceId fallback.
            props.setProperty("ralrimex.deviceName", config.getDeviceName());
            props.setProperty("ralrimex.appVersion", config.getAppVersion());
            props.setProperty("ralrimex.deviceType", config.getDeviceType());

            // Default open options create the file or truncate an existing one, so the whole file
            // is replaced by these six keys.
            try (OutputStream out = Files.newOutputStream(getExternalConfigPath())) {
                props.store(out, "RalriMex+ Desktop Runtime Config");
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save desktop runtime config", e);
        }
    }

    public static Path getExternalConfigDir() {
        return Path.of(System.getProperty("user.home"), APP_DIR);
    }

    public static Path getExternalConfigPath() {
        return getExternalConfigDir().resolve(CONFIG_FILE);
    }

    public static String defaultDbPath() {
        // Unlike managedDbPathFor, this path sits directly in the app folder and is the same for
        // every device name.
        return getExternalConfigDir().resolve(DB_FILE_NAME).toString();
    }

    /**
     * Bestimmt den device-spezifischen default-db-Pfad für einen gesetzten deviceName.
     */
    public static String managedDbPathFor(String deviceName) {
        String safeName = sanitizeDeviceName(deviceName);

        // Yields <home>/.ralrimex-desktop/clients/<sanitized name>/ralrimex_local.db, giving each
        // device name its own database folder.
        return getExternalConfigDir()
                .resolve(CLIENTS_DIR)
                .resolve(safeName)
                .resolve(DB_FILE_NAME)
                .toString();
    }

    public static String sanitizeDeviceName(String deviceName) {
        // Example: "#Main--PC!" becomes "#main--pc!", then "-main--pc-" after replacing disallowed
        // runs, "-main-pc-" after collapsing dashes and "main-pc" after trimming both ends.
        // Letters outside a to z, such as umlauts, also turn into dashes.
        String trimmed = requireNonBlank(deviceName, "deviceName").trim().toLowerCase();
        String safe = trimmed.replaceAll("[^a-z0-9._-]+", "-");
        safe = safe.replaceAll("-{2,}", "-");
        safe = safe.replaceAll("^-+", "");
        safe = safe.replaceAll("-+$", "");

        // A name made only of disallowed characters, e.g. "!!!", becomes "-", then empty, and gets
        // this fixed folder name.
        return safe.isBlank() ? "desktop-client" : safe;
    }

    private static String resolve(
            String[] sysKeys,
            String[] envKeys,
            String externalValue,
            String bundledValue,
            String defaultValue
    ) {
        // Returns the first non-blank value found; a blank value counts as unset at every layer.
        // The default may be null, as the calls in hasUsableConfig pass.
        for (String key : sysKeys) {
            String value = System.getProperty(key);
            if (notBlank(value)) {
                return value;
            }
        }

        for (String key : envKeys) {
            String value = System.getenv(key);
            if (notBlank(value)) {
                return value;
            }
        }

        if (notBlank(externalValue)) {
            return externalValue;
        }

        if (notBlank(bundledValue)) {
            return bundledValue;
        }

        return defaultValue;
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    private static String requireNonBlank(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return value.trim();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLocalDbPath() {
        return localDbPath;
    }

    public Long getLocationId() {
        return locationId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
