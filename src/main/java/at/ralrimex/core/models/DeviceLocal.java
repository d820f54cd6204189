/*
 * Holds the client's record of this device: fingerprint, display name, primary location with
 * optional location names, and registration and last sync timestamps. Every field is fixed at
 * construction except the server-side device id, which setDeviceId() can fill in or change later.
 * No argument is checked, so any value may be null. registered() is a shortcut that stamps the
 * registration time itself.
 */
package at.ralrimex.core.models;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Device-Entity Client-Seite.
 */

public class DeviceLocal {

    private Long deviceId; // serverseitige Device-ID, null falls nicht registriert
    private final String fingerprint; // Eindeutiger Geraete-Fingerprint
    private final String deviceName; // Anzeigename des Geraets
    private final Long locationId; // Primaere Location-ID
    private final OffsetDateTime registeredAt; // Registrierungszeitpunkt
    private final String locationName; // Optional, nicht require

    private final String parentLocationName;
    private final OffsetDateTime lastSyncAt;

    /**
     * Vollkonstruktor.
     */
    public DeviceLocal(Long deviceId, String fingerprint, String deviceName, Long locationId, OffsetDateTime registeredAt, String locationName, String parentLocationName, OffsetDateTime lastSyncAt) {
        this.deviceId = deviceId;
        this.fingerprint = fingerprint;
        this.deviceName = deviceName;
        this.locationId = locationId;
        this.registeredAt = registeredAt;
        this.locationName = locationName;
        this.parentLocationName = parentLocationName;
        this.lastSyncAt = lastSyncAt;
    }

    /**
     * Erzeugt eine lokal registrierte Instanz mit aktuellem UTC-Timestamp.
     */

    public static DeviceLocal registered(Long deviceId, String fingerprint, String name, Long locationId, String locationName, String parentLocationName, OffsetDateTime lastSyncAt) {
        // registeredAt is set to the current instant in UTC; lastSyncAt comes from the caller and
        // may be null.
        return new DeviceLocal(deviceId, fingerprint, name, locationId, OffsetDateTime.now(ZoneOffset.UTC), locationName, parentLocationName, lastSyncAt);
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Long getLocationId() {
        return locationId;
    }

    public OffsetDateTime getRegisteredAt() {
        return registeredAt;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getParentLocationName() {
        return parentLocationName;
    }

    public OffsetDateTime getLastSyncAt() {
        return lastSyncAt;
    }

    public void setDeviceId(Long deviceId) {
        // The only mutable field; fingerprint, name, location and timestamps stay fixed for the
        // object's lifetime.
        this.deviceId = deviceId;
    }
}
