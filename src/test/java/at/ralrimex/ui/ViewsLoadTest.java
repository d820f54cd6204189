package at.ralrimex.ui;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.stubs.StubServer;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.ui.controllers.shell.AppShellController;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.ViewFactory;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Every view loads through the program's own loaders (needs a display: run under Xvfb). */
class ViewsLoadTest {

    private static final String VIEWS = "/at/ralrimex/ui/views/";
    private static StubServer stub;

    @BeforeAll
    static void start() throws Exception {
        stub = StubServer.start(0);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by another test class
        }
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    @Test
    void startupRootOpensTheSetupOnAFreshHome(@TempDir Path dir) throws Exception {
        TestClients.client(dir, "Fresh Desk", stub.baseUrl());
        System.clearProperty("ralrimex.baseUrl"); // as on a first start: no usable settings yet
        Parent root = onFx(() -> new Scene(FXMLLoader.load(Objects.requireNonNull(
                getClass().getResource(VIEWS + "startup/startup-root.fxml")))).getRoot());
        assertNotNull(root.lookup("#baseUrlField"), "setup wizard shown");
    }

    @Test
    void shellSidebarDrawerEveryRouteAndTheDialogsLoad() throws Exception {
        Path dir = Files.createTempDirectory("ralrimex-views"); // kept: the shell's timers go on reading it
        DesktopAppConfig app = TestClients.signedIn(dir, "Views Desk", stub.baseUrl());
        onFx(() -> {
            FXMLLoader shell = new FXMLLoader(getClass().getResource(VIEWS + "shell/app-shell.fxml"));
            new Scene(shell.load());
            assertInstanceOf(AppShellController.class, shell.getController());

            ViewFactory factory = new ViewFactory(app, new SyncAutoTrigger(app.getSyncCoordinator()));
            for (Route route : Route.values()) {
                assertNotNull(factory.create(route, null).controller(), route.name());
            }
            for (String view : new String[]{"auth/login-view.fxml", "startup/desktop-setup-view.fxml",
                    "sidebar-view.fxml", "conflicts/conflict-drawer.fxml", "rentals/return-line-dialog.fxml",
                    "rentals/select-unit-dialog.fxml", "rentals/select-customer-view.fxml",
                    "rentals/select-product-dialog.fxml"}) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource(VIEWS + view));
                loader.load();
                assertNotNull(loader.getController(), view);
            }
            return null;
        });
    }

    private static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }
}
