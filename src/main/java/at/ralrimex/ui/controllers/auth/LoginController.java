/*
 * Signs a user in from a username and password form. Pressing Enter in either field, or the login
 * action, reads both fields and then calls the desktop auth client on a virtual thread, storing
 * the returned session in the shared session store. Results come back through Platform.runLater.
 * On success the status is cleared and the callback from setOnLoginSuccess runs. On any exception
 * the error label shows its message, or a fallback text.
 */
package at.ralrimex.ui.controllers.auth;

import at.ralrimex.core.auth.DesktopSession;
import at.ralrimex.core.config.DesktopAppConfig;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class LoginController {

    @FXML private TextField usernameField;
    @FXML private PasswordField passwordField;
    @FXML private Label errorLabel;
    @FXML private Label statusLabel;

    private Runnable onLoginSuccess;

    @FXML
    private void initialize() {
        if (errorLabel != null) errorLabel.setText("");
        if (statusLabel != null) statusLabel.setText("");

        // Enter -> submit
        if (usernameField != null) usernameField.setOnAction(e -> onLogin());
        if (passwordField != null) passwordField.setOnAction(e -> onLogin());
    }

    /** Sets the callback run on the FX thread after a successful login. */
    public void setOnLoginSuccess(Runnable onLoginSuccess) {
        this.onLoginSuccess = onLoginSuccess;
    }

    @FXML
    private void onLogin() {
        if (errorLabel != null) errorLabel.setText("");
        if (statusLabel != null) statusLabel.setText("Signing in...");

        // The field texts are read here, before the thread starts, because JavaFX controls belong
        // to the FX thread; a missing field yields an empty string.
        String username = usernameField != null ? usernameField.getText() : "";
        String password = passwordField != null ? passwordField.getText() : "";

        // The blocking login call runs off the FX thread, so the window stays responsive while the
        // status text is shown.
        Thread.startVirtualThread(() -> {
            try {
                DesktopSession session = DesktopAppConfig.getInstance()
                        .getDesktopAuthApiClient()
                        .login(username, password);

                // The session is stored before the success callback runs, so code reached from the
                // callback can already read it.
                DesktopAppConfig.getInstance().getSessionStore().set(session);

                Platform.runLater(() -> {
                    if (statusLabel != null) statusLabel.setText("");
                    if (onLoginSuccess != null) onLoginSuccess.run();
                });

            } catch (Exception e) {
                Platform.runLater(() -> {
                    if (statusLabel != null) statusLabel.setText("");
                    if (errorLabel != null) errorLabel.setText(e.getMessage() != null ? e.getMessage() : "Login failed");
                });
            }
        });
    }
}
