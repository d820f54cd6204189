/*
 * Runs the client API classes over real HTTP against the TestStub server that the JUnit extension
 * starts. It checks the location list used during setup, the message shown for an unreachable URL,
 * device registration surviving a second initialization, and a staff login and its rejection.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.DeviceLocal;
import at.ralrimex.core.models.ui.LocationOption;
import at.ralrimex.domain.auth.enums.UserRole;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.testsupport.TestStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Setup and sign-in against the stub server over real HTTP: locations, device registration, login. */
class ServerSessionTest {

    @RegisterExtension
    static final TestStub stub = new TestStub();

    @Test
    void setupListsLocationsAndFailsReadablyOnAWrongUrl() {
        LocationApiClient api = new LocationApiClient(HttpClient.newHttpClient());
        // The base URL gets a trailing "//", and the call must still succeed after
        // normalizeBaseUrl.
        List<LocationOption> locations = api.fetchAllLocations(LocationApiClient.normalizeBaseUrl(stub.baseUrl() + "//"));
        assertTrue(locations.size() >= 2);
        assertTrue(locations.stream().allMatch(l -> l.id() != null && l.name() != null));

        // Uses localhost port 1 as an address where no server is expected to answer.
        RuntimeException e = assertThrows(RuntimeException.class, () -> api.fetchAllLocations("http://localhost:1"));
        assertTrue(e.getMessage().contains("not reachable"));
    }

    @Test
    void deviceRegistersOnceAndStaffSignsIn(@TempDir Path dir) {
        DesktopAppConfig app = TestClients.signedIn(dir, "Kassa 1", stub.baseUrl());
        DeviceLocal device = app.getDeviceBootstrapService().getRegisteredDevice();
        assertNotNull(device.getDeviceId());
        assertEquals(1L, device.getLocationId());

        // After initialize runs a second time, the device id must be the same as before.
        app.getSyncCoordinator().initialize(); // a second start keeps the registration
        assertEquals(device.getDeviceId(), app.getDeviceBootstrapService().getRegisteredDevice().getDeviceId());

        var session = app.getSessionStore().current().orElseThrow();
        assertEquals("staff", session.username());
        assertEquals(UserRole.STAFF, session.role());
        assertNotNull(session.accessToken());

        // A wrong password must fail with exactly this user-facing message.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> app.getDesktopAuthApiClient().login("staff", "wrong"));
        assertEquals("Invalid username or password.", refused.getMessage());
    }
}
