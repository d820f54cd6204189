package at.ralrimex.testsupport;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.sync.util.SyncCoordinator.SyncCycleResult;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Desktop clients for tests: the program's own wiring (DesktopAppConfig) on a temp folder, signed in
 * and synced against a server such as the stub in stubs/.
 */
public final class TestClients {

    private TestClients() {
    }

    /** A client with its own home folder and database under {@code dir}, at location 1. */
    public static DesktopAppConfig client(Path dir, String deviceName, String baseUrl) {
        // System properties are JVM-wide, so only one client setup is in effect at a time and each
        // call overrides the previous one.
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty("ralrimex.localDb", dir.resolve("db/ralrimex_local.db").toString());
        System.setProperty("ralrimex.baseUrl", baseUrl);
        System.setProperty("ralrimex.locationId", "1");
        System.setProperty("ralrimex.deviceName", deviceName);
        DesktopAppConfig.reset();
        return DesktopAppConfig.getInstance();
    }

    /** Signs in as the stub's seeded staff user and registers the device, as login and the shell do. */
    public static DesktopAppConfig signedIn(Path dir, String deviceName, String baseUrl) {
        DesktopAppConfig app = client(dir, deviceName, baseUrl);
        // These must match a user seeded in the stub's stub-seed.json, or login is refused.
        app.getSessionStore().set(app.getDesktopAuthApiClient().login("staff", "staff123"));
        app.getSyncCoordinator().initialize();
        return app;
    }

    /** Runs one full sync cycle (push and pull of every entity kind) and waits for it. */
    public static SyncCycleResult sync(DesktopAppConfig app) {
        CompletableFuture<SyncCycleResult> done = new CompletableFuture<>();
        // Each call replaces the listener. complete() keeps only the first cycle's result, so
        // later cycles do not change it.
        app.getSyncCoordinator().setSyncCycleListener(done::complete);
        app.getSyncCoordinator().pullNowAsync();
        try {
            SyncCycleResult result = done.get(60, TimeUnit.SECONDS);
            // AssertionError is an Error, not an Exception, so the catch below does not rewrap it.
            // Only a timeout, an interruption or a failed future becomes "did not finish".
            if (!result.success()) {
                throw new AssertionError("sync failed", result.failure());
            }
            return result;
        } catch (Exception e) {
            throw new AssertionError("sync did not finish", e);
        }
    }
}
