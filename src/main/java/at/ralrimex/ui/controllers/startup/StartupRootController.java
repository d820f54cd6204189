/*
 * Hosts the startup flow in one `StackPane` and swaps its only child between the setup wizard,
 * login and app shell views loaded from FXML. The mode from `DesktopStartupService` picks the
 * first view. Setup completion, login success and logout then move between views through
 * callbacks. Every path to the login view first resets the app config and ensures the device
 * bootstrap, in that order.
 */
package at.ralrimex.ui.controllers.startup;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.ui.controllers.auth.LoginController;
import at.ralrimex.ui.controllers.shell.AppShellController;
import at.ralrimex.ui.startup.DesktopStartupService;
import at.ralrimex.ui.startup.StartupMode;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class StartupRootController {

    @FXML
    private StackPane startupHost;

    private final DesktopStartupService startupService = new DesktopStartupService();
    /**
     * The last requested title, kept because routing runs before the host has a scene or window.
     */
    private String windowTitle;

    @FXML
    private void initialize() {
        // Das Routing läuft vor dem Anhängen an ein Fenster: den Titel setzen, sobald es da ist
        startupHost.sceneProperty().flatMap(Scene::windowProperty).addListener((obs, oldWindow, window) -> {
            // A null title is skipped, so the window keeps its own title until a view has been
            // chosen.
            if (window instanceof Stage stage && windowTitle != null) stage.setTitle(windowTitle);
        });
        routeByStartupState();
    }

    private void routeByStartupState() {
        StartupMode mode = startupService.determineMode();

        switch (mode) {
            // Plain setup shows no error; a mismatch opens the same wizard with the message on its
            // welcome step.
            case SETUP_REQUIRED -> showSetup(null);
            case ENVIRONMENT_MISMATCH -> showSetup(startupService.getEnvironmentMismatchMessage());
            case LOGIN_REQUIRED -> {
                // The same reset-then-bootstrap order comes before every login view: here, after
                // setup and on logout.
                startupService.resetAppConfig();
                startupService.ensureDeviceBootstrapped();
                showLogin();
            }
            case READY -> showShell();
        }
    }

    private void showSetup(String mismatchMessage) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/at/ralrimex/ui/views/startup/desktop-setup-view.fxml")
            );
            Node view = loader.load();

            DesktopSetupController controller = loader.getController();
            if (mismatchMessage != null && !mismatchMessage.isBlank()) {
                controller.showMismatchMessage(mismatchMessage);
            }

            // Runs when the wizard finishes, moving straight to login with the new config.
            controller.setOnCompleted(() -> {
                startupService.resetAppConfig();
                startupService.ensureDeviceBootstrapped();
                showLogin();
            });

            // `setAll` replaces the previous view, so the host only ever holds one screen.
            startupHost.getChildren().setAll(view);
            updateWindowTitle("RalriMex+ Desktop Setup");
        } catch (IOException e) {
            // Load failures are rethrown unchecked, so startup stops instead of showing an empty
            // host.
            throw new RuntimeException("Failed to load setup view", e);
        }
    }

    private void showLogin() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/at/ralrimex/ui/views/auth/login-view.fxml")
            );
            Node view = loader.load();

            LoginController controller = loader.getController();
            controller.setOnLoginSuccess(this::handleLoginSuccess);

            startupHost.getChildren().setAll(view);
            // The title comes from the registered device rather than a fixed text.
            updateWindowTitle(startupService.resolveRegisteredDeviceTitle());
        } catch (IOException e) {
            throw new RuntimeException("Failed to load login view", e);
        }
    }

    private void handleLoginSuccess() {
        showShell();
    }

    private void showShell() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/at/ralrimex/ui/views/shell/app-shell.fxml"));
            Node shell = loader.load();

            AppShellController controller = loader.getController();
            // The shell's logout calls back into `returnToLogin`, closing the loop back to the
            // login view.
            controller.setLogoutHandler(this::returnToLogin);

            startupHost.getChildren().setAll(shell);
            updateWindowTitle(startupService.resolveRegisteredDeviceTitle());
        } catch (IOException e) {
            throw new RuntimeException("Failed to load app shell", e);
        }
    }

    public void returnToLogin() {
        // The session is cleared before the login view is shown, so the next login starts without
        // the previous user's session.
        DesktopAppConfig.getInstance().getSessionStore().clear();
        startupService.resetAppConfig();
        startupService.ensureDeviceBootstrapped();
        showLogin();
    }

    private void updateWindowTitle(String title) {
        windowTitle = title;
        // Without a scene the title is only stored, and the window listener from `initialize`
        // applies it later.
        if (startupHost.getScene() == null) {
            return;
        }
        // Assumes the window is a `Stage`.
        Stage stage = (Stage) startupHost.getScene().getWindow();
        if (stage != null) {
            stage.setTitle(title);
        }
    }
}
