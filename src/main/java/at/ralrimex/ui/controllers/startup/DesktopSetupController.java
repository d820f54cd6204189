/*
 * Runs a four-step first-run wizard (welcome, server, location, device), and the single
 * `currentStep` field decides which pane, header text, step badges and buttons are shown. Every
 * change of step is followed by `updateStepUi`. The server step checks the URL by fetching
 * locations on a virtual thread, and `Platform.runLater` hands the result back to the FX thread.
 * Finish checks all inputs again, saves a runtime config and then runs the `onCompleted` callback,
 * which the host sets after loading the view.
 */
package at.ralrimex.ui.controllers.startup;

import at.ralrimex.core.api.HttpClientFactory;
import at.ralrimex.core.api.LocationApiClient;
import at.ralrimex.core.config.DesktopRuntimeConfig;
import at.ralrimex.core.models.ui.LocationOption;
import at.ralrimex.ui.startup.SetupStep;

import java.net.InetAddress;
import java.net.http.HttpClient;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class DesktopSetupController {

    @FXML private Label wizardTitleLabel;
    @FXML private Label wizardSubtitleLabel;

    @FXML private Label stepWelcomeLabel;
    @FXML private Label stepServerLabel;
    @FXML private Label stepLocationLabel;
    @FXML private Label stepDeviceLabel;

    @FXML private VBox welcomeStepPane;
    @FXML private VBox serverStepPane;
    @FXML private VBox locationStepPane;
    @FXML private VBox deviceStepPane;

    @FXML private TextField baseUrlField;
    @FXML private ComboBox<LocationOption> locationComboBox;
    @FXML private TextField deviceNameField;
    @FXML private TextField localDbField;

    @FXML private Label selectedServerSummaryLabel;
    @FXML private Label selectedLocationSummaryLabel;

    @FXML private Label errorLabel;
    @FXML private Label statusLabel;

    @FXML private Button backButton;
    @FXML private Button nextButton;
    @FXML private Button finishButton;

    /**
     * One HTTP client per controller instance, shared by the location client for every server
     * check.
     */
    private final HttpClient httpClient = HttpClientFactory.createClient();
    private final LocationApiClient locationApiClient = new LocationApiClient(httpClient);

    private Runnable onCompleted;
    /**
     * `onBack`, `onNext` and the `runLater` callback of the fetch are the only writers, and all of
     * them run on the FX thread.
     */
    private SetupStep currentStep = SetupStep.WELCOME;
    /**
     * Kept because `onNext` clears the error label, so `updateStepUi` can show this text again
     * whenever the wizard returns to WELCOME.
     */
    private String mismatchMessage;

    /**
     * Prefill runs before the name listener is attached, so the first DB path comes from
     * `prefillDefaults` and the listener only reacts to later edits.
     */
    @FXML
    private void initialize() {
        prefillDefaults();
        configureLocationCombo();
        configureDerivedDbPreview();
        updateStepUi();
    }

    public void setOnCompleted(Runnable onCompleted) {
        this.onCompleted = onCompleted;
    }

    /**
     * The message is stored even when blank, but only non-blank text reaches the error label; it
     * needs `errorLabel`, so it must be called after the FXML load.
     */
    public void showMismatchMessage(String message) {
        this.mismatchMessage = message;
        if (message != null && !message.isBlank()) {
            errorLabel.setText(message);
        }
    }

    @FXML
    private void onBack() {
        // Only the status is cleared, so an error such as the mismatch message stays visible when
        // stepping back.
        clearStatusOnly();
        switch (currentStep) {
            case SERVER -> currentStep = SetupStep.WELCOME;
            case LOCATION -> currentStep = SetupStep.SERVER;
            case DEVICE -> currentStep = SetupStep.LOCATION;
            // WELCOME has no previous step and stays as it is; the back button is disabled there
            // anyway.
            default -> {
            }
        }
        updateStepUi();
    }

    @FXML
    private void onNext() {
        clearMessages();

        try {
            switch (currentStep) {
                case WELCOME -> currentStep = SetupStep.SERVER;

                case SERVER -> {
                    // `require` trims the text, so normalization never sees surrounding spaces; a
                    // blank field throws into the outer catch and the step does not change.
                    String baseUrl = require(baseUrlField.getText(), "Server URL is required.");
                    String normalized = LocationApiClient.normalizeBaseUrl(baseUrl);

                    statusLabel.setText("Connecting to server and loading locations...");
                    // The fetch runs off the FX thread so the window stays responsive, and
                    // `currentStep` is not changed here, so the `updateStepUi` call below keeps
                    // the SERVER pane until the callback advances it.
                    Thread.startVirtualThread(() -> {
                        try {
                            List<LocationOption> locations = locationApiClient.fetchAllLocations(normalized);

                            // An empty list is handled like a network failure: the catch below
                            // shows the message and the wizard stays on SERVER.
                            if (locations.isEmpty()) {
                                throw new IllegalStateException("The server responded, but no locations are available.");
                            }

                            Platform.runLater(() -> {
                                if (currentStep != SetupStep.SERVER) return; // inzwischen zurück oder schon weiter
                                // The field is rewritten with the normalized URL so Finish and the
                                // summary use the same value.
                                baseUrlField.setText(normalized);
                                locationComboBox.setItems(FXCollections.observableArrayList(locations));
                                // Selecting the first entry means the LOCATION step always opens
                                // with a selection.
                                locationComboBox.getSelectionModel().selectFirst();
                                selectedServerSummaryLabel.setText(normalized);
                                statusLabel.setText("Server connection successful.");
                                currentStep = SetupStep.LOCATION;
                                updateStepUi();
                            });
                        } catch (Exception e) {
                            // On failure only the texts change; `currentStep` stays SERVER, so the
                            // user can correct the URL and press Next again.
                            Platform.runLater(() -> {
                                errorLabel.setText(resolveMessage(e));
                                statusLabel.setText("");
                            });
                        }
                    });
                }

                case LOCATION -> {
                    LocationOption selected = locationComboBox.getSelectionModel().getSelectedItem();
                    if (selected == null) {
                        throw new IllegalStateException("Please select a location.");
                    }
                    // The summary is set here because the device step shows the chosen location.
                    selectedLocationSummaryLabel.setText(selected.displayName());
                    currentStep = SetupStep.DEVICE;
                }

                // DEVICE has no next step; `onFinish` handles it.
                default -> {
                }
            }

            // Runs for every step, including SERVER, where it only redraws the unchanged step
            // while the fetch is pending.
            updateStepUi();

        } catch (Exception e) {
            errorLabel.setText(resolveMessage(e));
            statusLabel.setText("");
        }
    }

    @FXML
    private void onFinish() {
        clearMessages();

        try {
            // All three inputs are checked again because their fields can change after their step
            // was passed, for example by going back.
            String baseUrl = require(baseUrlField.getText(), "Server URL is required.");
            String normalizedBaseUrl = LocationApiClient.normalizeBaseUrl(baseUrl);

            LocationOption selectedLocation = locationComboBox.getSelectionModel().getSelectedItem();
            if (selectedLocation == null) {
                throw new IllegalStateException("Please select a location.");
            }

            String deviceName = require(deviceNameField.getText(), "Device name is required.");

            // Uses the id of the selected location, not its display name.
            DesktopRuntimeConfig config = DesktopRuntimeConfig.forSetup(
                    normalizedBaseUrl,
                    selectedLocation.id(),
                    deviceName,
                    "1.2.2",
                    "JAVAFX_DESKTOP"
            );

            // If saving throws, the catch shows the error and `onCompleted` is not run.
            DesktopRuntimeConfig.saveExternal(config);

            // Replaces the preview with the path held by the saved config.
            localDbField.setText(config.getLocalDbPath());
            statusLabel.setText("Setup complete. Preparing device registration...");

            // Without a callback the wizard stays on the device step showing the status text.
            if (onCompleted != null) {
                onCompleted.run();
            }

        } catch (Exception e) {
            errorLabel.setText(resolveMessage(e));
            statusLabel.setText("");
        }
    }

    private void prefillDefaults() {
        // A usable existing config prefills the server and the device name; otherwise a host-based
        // name is suggested.
        if (DesktopRuntimeConfig.hasUsableConfig()) {
            DesktopRuntimeConfig existing = DesktopRuntimeConfig.load();
            baseUrlField.setText(existing.getBaseUrl());
            deviceNameField.setText(existing.getDeviceName());
            localDbField.setText(DesktopRuntimeConfig.managedDbPathFor(existing.getDeviceName()));
        } else {
            baseUrlField.setText("https://api.setup-server.example");
            String suggestedName = suggestDeviceName();
            deviceNameField.setText(suggestedName);
            localDbField.setText(DesktopRuntimeConfig.managedDbPathFor(suggestedName));
        }

        // Both summaries stay at this text until the server and location steps succeed.
        selectedServerSummaryLabel.setText("Not selected yet");
        selectedLocationSummaryLabel.setText("Not selected yet");
        errorLabel.setText("");
        statusLabel.setText("");
    }

    private void configureLocationCombo() {
        // `fromString` always returns null, so typed text never maps to a location; only
        // `toString` is used for display.
        locationComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocationOption option) {
                return option == null ? "" : option.displayName();
            }

            @Override
            public LocationOption fromString(String string) {
                return null;
            }
        });

        // Dropdown entries show the description on a second line when present
        locationComboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(LocationOption item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells are cleared because cells are reused while scrolling.
                if (empty || item == null) {
                    setText(null);
                    return;
                }

                if (item.description() == null || item.description().isBlank()) {
                    setText(item.displayName());
                } else {
                    setText(item.displayName() + "\n" + item.description());
                }
            }
        });

        // The closed combo shows only the display name, so the button stays on one line even when
        // entries have a description.
        locationComboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(LocationOption item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.displayName());
            }
        });
    }

    private void configureDerivedDbPreview() {
        // The DB path is read-only and skipped by Tab because it is always derived from the device
        // name.
        localDbField.setEditable(false);
        localDbField.setFocusTraversable(false);
        deviceNameField.textProperty().addListener((obs, oldValue, newValue) -> {
            // A blank name falls back to `desktop-client` for the preview; for example, "  Till 2
            // " previews the path for "Till 2".
            String candidate = (newValue == null || newValue.isBlank()) ? "desktop-client" : newValue.trim();
            localDbField.setText(DesktopRuntimeConfig.managedDbPathFor(candidate));
        });
    }

    private void updateStepUi() {
        updateHeader();
        updateStepBadges();

        // A pane is both hidden and unmanaged, so hidden steps take no layout space.
        setVisibleManaged(welcomeStepPane, currentStep == SetupStep.WELCOME);
        setVisibleManaged(serverStepPane, currentStep == SetupStep.SERVER);
        setVisibleManaged(locationStepPane, currentStep == SetupStep.LOCATION);
        setVisibleManaged(deviceStepPane, currentStep == SetupStep.DEVICE);

        backButton.setDisable(currentStep == SetupStep.WELCOME);
        // Next and Finish swap places: Finish appears only on the last step.
        nextButton.setVisible(currentStep != SetupStep.DEVICE);
        nextButton.setManaged(currentStep != SetupStep.DEVICE);
        finishButton.setVisible(currentStep == SetupStep.DEVICE);
        finishButton.setManaged(currentStep == SetupStep.DEVICE);

        // Shows the mismatch text again on WELCOME because `onNext` cleared it when the user left
        // that step.
        if (currentStep == SetupStep.WELCOME && mismatchMessage != null && !mismatchMessage.isBlank()) {
            errorLabel.setText(mismatchMessage);
        }
    }

    private void updateHeader() {
        switch (currentStep) {
            case WELCOME -> {
                wizardTitleLabel.setText("Welcome to RalriMex+ Desktop");
                wizardSubtitleLabel.setText("Let\u2019s connect this device to your RalriMex+ server before a staff user signs in.");
            }
            case SERVER -> {
                wizardTitleLabel.setText("Connect to your server");
                wizardSubtitleLabel.setText("Enter the server URL. RalriMex+ will validate it by loading available locations.");
            }
            case LOCATION -> {
                wizardTitleLabel.setText("Choose a location");
                wizardSubtitleLabel.setText("Select the location this device belongs to. This determines where the device is registered.");
            }
            case DEVICE -> {
                wizardTitleLabel.setText("Name this device");
                wizardSubtitleLabel.setText("Confirm the device name. The local offline database path will be derived automatically.");
            }
        }
    }

    /**
     * Steps at or before the current one count as reached, and the active check wins in
     * `applyStepState`. For example, on LOCATION the welcome and server badges are done, location
     * is active and device is plain.
     */
    private void updateStepBadges() {
        applyStepState(stepWelcomeLabel, currentStep.ordinal() >= SetupStep.WELCOME.ordinal(), currentStep == SetupStep.WELCOME);
        applyStepState(stepServerLabel, currentStep.ordinal() >= SetupStep.SERVER.ordinal(), currentStep == SetupStep.SERVER);
        applyStepState(stepLocationLabel, currentStep.ordinal() >= SetupStep.LOCATION.ordinal(), currentStep == SetupStep.LOCATION);
        applyStepState(stepDeviceLabel, currentStep.ordinal() >= SetupStep.DEVICE.ordinal(), currentStep == SetupStep.DEVICE);
    }

    private void applyStepState(Label label, boolean completeOrReached, boolean active) {
        // Removing all three classes first keeps repeated calls from stacking duplicates or
        // leaving an old state.
        label.getStyleClass().removeAll("wizard-step", "wizard-step--active", "wizard-step--done");
        label.getStyleClass().add("wizard-step");
        if (active) {
            label.getStyleClass().add("wizard-step--active");
        } else if (completeOrReached) {
            label.getStyleClass().add("wizard-step--done");
        }
    }

    private void setVisibleManaged(VBox pane, boolean visible) {
        pane.setVisible(visible);
        pane.setManaged(visible);
    }

    private void clearMessages() {
        errorLabel.setText("");
        statusLabel.setText("");
    }

    private void clearStatusOnly() {
        statusLabel.setText("");
    }

    /**
     * Returns the trimmed value, so callers get the text without surrounding spaces.
     */
    private String require(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * A host name lookup failure or a blank host falls back to `Client-1`; for example, host
     * `pos01` gives `Desktop-pos01`.
     */
    private String suggestDeviceName() {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            if (host == null || host.isBlank()) {
                return "Client-1";
            }
            return "Desktop-" + host;
        } catch (Exception ignored) {
            return "Client-1";
        }
    }

    private String resolveMessage(Exception e) {
        String msg = e.getMessage();
        // Falls back to a generic text because some exceptions carry no message.
        return msg == null || msg.isBlank() ? "Something went wrong during setup." : msg;
    }
}
