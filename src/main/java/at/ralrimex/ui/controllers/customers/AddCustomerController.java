/*
 * Backs the customer form used both to create a customer and to view or edit an existing one.
 * onRoute selects the mode: no arguments reset an empty create form, otherwise the customer is
 * loaded by local id and the form is locked or unlocked by the view-only flag. Saving creates or
 * updates through CustomerService, remembers a newly created customer so the next save updates it,
 * and reports the outcome in one shared info label.
 */
package at.ralrimex.ui.controllers.customers;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.CustomerDetailsArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class AddCustomerController implements Navigable, RouteAware<CustomerDetailsArgs> {

    @FXML private Label dashboardTitle;
    @FXML private Label welcomeLabel;

    @FXML private TextField idField;
    @FXML private TextField firstNameField;
    @FXML private TextField lastNameField;
    @FXML private TextField emailField;
    @FXML private TextField phoneField;
    @FXML private ComboBox<String> statusComboBox;
    @FXML private TextField addressField;
    @FXML private TextField cityField;
    @FXML private TextField zipField;
    @FXML private TextField noteField;
    @FXML private Label infoLabel;

    private CustomerService customerService;
    private SyncAutoTrigger syncAutoTrigger;
    private AppRouter router;

    /**
     * Customer being edited; null means the next save creates a new customer.
     */
    private CustomerLocal editing;
    /**
     * When true, the inputs are disabled and onSave returns at once.
     */
    private boolean viewOnly = false;

    @Override
    public void setRouter(AppRouter r) {
        this.router = r;
    }

    public void setCustomerService(CustomerService service) {
        this.customerService = service;
    }

    public void setSyncAutoTrigger(SyncAutoTrigger t) {
        this.syncAutoTrigger = t;
    }





    /**
     * Sets the three status choices with ACTIVE as default, hides the info label without reserving
     * space, and keeps the ID field read-only because it only displays the stored local id.
     */
    @FXML
    public void initialize() {
        statusComboBox.getItems().setAll("ACTIVE", "INACTIVE", "BLOCKED");
        statusComboBox.setValue("ACTIVE");

        infoLabel.setVisible(false);
        infoLabel.setManaged(false);

        idField.setEditable(false);
    }




    @Override
    public void onRoute(CustomerDetailsArgs args) {
        if (args == null) {
            resetCreateMode();
            return;
        }

        CustomerLocal customer =
                customerService.findByLocalId(args.customerLocalId());

        // loadCustomer resets viewOnly to false, so the mode has to be applied after it, never
        // before.
        loadCustomer(customer);

        if (args.viewOnly()) {
            setViewOnlyMode();
        } else {
            setEditMode();
        }
    }

    private void resetCreateMode() {
        this.editing = null;
        this.viewOnly = false;

        dashboardTitle.setText("Kunde hinzufügen");
        welcomeLabel.setText("Neuen Kunden anlegen");

        idField.clear();
        firstNameField.clear();
        lastNameField.clear();
        emailField.clear();
        phoneField.clear();
        addressField.clear();
        cityField.clear();
        zipField.clear();
        noteField.clear();
        statusComboBox.setValue("ACTIVE");

        setFieldsDisabled(false);
        hideInfo();
    }

    public void loadCustomer(CustomerLocal c) {
        this.editing = c;
        this.viewOnly = false;

        dashboardTitle.setText("Kunde bearbeiten");
        welcomeLabel.setText("Kundendetails aktualisieren");


        // A customer without a local id shows an empty ID field.
        idField.setText(c.getLocalId() != null ? String.valueOf(c.getLocalId()) : "");
        firstNameField.setText(safe(c.getFirstName()));
        lastNameField.setText(safe(c.getLastName()));
        emailField.setText(safe(c.getEmail()));
        phoneField.setText(safe(c.getPhone()));
        // A null or blank stored status falls back to ACTIVE; any other value is set even if it is
        // not one of the three choices.
        statusComboBox.setValue(safe(c.getStatus()).isBlank() ? "ACTIVE" : c.getStatus());
        addressField.setText(safe(c.getAddressLine()));
        cityField.setText(safe(c.getCity()));
        zipField.setText(safe(c.getZipCode()));
        noteField.setText(safe(c.getNote()));

        setFieldsDisabled(false);
        hideInfo();
    }

    /**
     * Only disables the inputs and changes the titles; the loaded field contents stay visible.
     */
    public void setViewOnlyMode() {
        this.viewOnly = true;

        dashboardTitle.setText("Kundendetails");
        welcomeLabel.setText("Kunde anzeigen");

        setFieldsDisabled(true);
    }

    private void setEditMode() {
        this.viewOnly = false;
        setFieldsDisabled(false);
    }


    /**
     * The ID field is left out because initialize already made it non-editable.
     */
    private void setFieldsDisabled(boolean disabled) {
        firstNameField.setDisable(disabled);
        lastNameField.setDisable(disabled);
        emailField.setDisable(disabled);
        phoneField.setDisable(disabled);
        addressField.setDisable(disabled);
        cityField.setDisable(disabled);
        zipField.setDisable(disabled);
        noteField.setDisable(disabled);
        statusComboBox.setDisable(disabled);
    }




    @FXML
    private void onSave() {
        // In view-only mode a save is ignored entirely, even if the handler fires.
        if (viewOnly) return;

        // Validation covers only first name, last name and status; all other fields may be empty.
        if (!validate()) {
            showError("Bitte alle Pflichtfelder ausfüllen.");
            return;
        }

        try {
            if (editing == null) {
                // Only the first and last names are trimmed; the other text fields are passed
                // exactly as entered.
                CustomerLocal created = customerService.createCustomer(
                        firstNameField.getText().trim(),
                        lastNameField.getText().trim(),
                        emailField.getText(),
                        phoneField.getText(),
                        statusComboBox.getValue(),
                        addressField.getText(),
                        cityField.getText(),
                        zipField.getText(),
                        noteField.getText()
                );

                // Keeping the created customer switches the form to edit mode, so pressing save
                // again updates this record instead of creating a second one.
                this.editing = created;
                idField.setText(String.valueOf(created.getLocalId()));
                showSuccess("Kunde erfolgreich angelegt.");

            } else {
                customerService.updateCustomer(
                        editing,
                        firstNameField.getText().trim(),
                        lastNameField.getText().trim(),
                        emailField.getText(),
                        phoneField.getText(),
                        statusComboBox.getValue(),
                        addressField.getText(),
                        cityField.getText(),
                        zipField.getText(),
                        noteField.getText()
                );

                // A sync is requested only after an update and only when a trigger was injected;
                // the create branch requests none.
                if (syncAutoTrigger != null) {
                    syncAutoTrigger.requestSync();
                }

                showSuccess("Kunde erfolgreich aktualisiert.");
            }
        } catch (Exception ex) {
            // Any exception is shown inline, using its message when present and a generic
            // save-failure text otherwise.
            showError(ex.getMessage() != null ? ex.getMessage() : "Fehler beim Speichern.");
        }
    }

    @FXML
    private void onCancel() {
        // Returns to the customer list route without saving.
        router.go(Route.CUSTOMERS);
    }


    private boolean validate() {
        return notEmpty(firstNameField)
                && notEmpty(lastNameField)
                && statusComboBox.getValue() != null;
    }

    /**
     * Whitespace-only text counts as empty.
     */
    private boolean notEmpty(TextField tf) {
        return tf.getText() != null && !tf.getText().isBlank();
    }

    private void showSuccess(String msg) {
        infoLabel.setStyle("-fx-text-fill: #15803d;");
        infoLabel.setText(msg);
        infoLabel.setVisible(true);
        infoLabel.setManaged(true);
    }

    /**
     * Success and error share one label and differ only in text colour; showing it also makes it
     * take layout space again.
     */
    private void showError(String msg) {
        infoLabel.setStyle("-fx-text-fill: #b91c1c;");
        infoLabel.setText(msg);
        infoLabel.setVisible(true);
        infoLabel.setManaged(true);
    }

    private void hideInfo() {
        infoLabel.setVisible(false);
        infoLabel.setManaged(false);
        infoLabel.setText("");
    }

    /**
     * Turns null into an empty string so text fields and isBlank checks never receive null.
     */
    private String safe(String v) {
        return v == null ? "" : v;
    }
}
