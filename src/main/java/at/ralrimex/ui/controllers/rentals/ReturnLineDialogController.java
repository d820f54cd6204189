/*
 * Runs a modal dialog that asks how much of one rental line is coming back, in what condition and
 * with what notes. init must run after FXML loading and before the window is shown. It stores the
 * line, fills the labels, limits the quantity spinner to the remaining amount and shows the
 * condition choice only for serialized lines. Confirm and cancel set a flag and close the stage,
 * and the caller then reads the flag and the getters.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.RentalLineLocal;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Controller für den Rückgabe-Dialog (Modal).
 */
public class ReturnLineDialogController {

    @FXML private Label lblProduct;
    @FXML private Label lblUnit;
    @FXML private Spinner<Integer> qtySpinner;
    @FXML private ComboBox<String> conditionCombo;
    @FXML private VBox conditionBox;
    @FXML private TextArea notesArea;

    private RentalLineLocal line;
    /**
     * Stays false if the window is closed without either button.
     */
    private boolean confirmed = false;

    /**
     * Initialisiert den Dialog mit Daten der Rückgabezeile.
     * @param line Rückgabezeile
     * @param productName Anzeigename des Produkts
     * @param unitName Einheit
     */
    public void init(RentalLineLocal line, String productName, String unitName) {
        this.line = line;
        lblProduct.setText(productName);
        lblUnit.setText(unitName != null ? unitName : "");

        // Example: quantity 5 with 2 returned gives a spinner from 1 to 3 starting at 3; zero or
        // less remaining pins it at 1.
        int remaining = line.getQuantity() - line.getQuantityReturned();
        qtySpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Math.max(1, remaining), Math.max(1, remaining))
        );

        if (!line.isSerialized()) {
            // Unmanaged as well as hidden, so the box takes no layout space.
            conditionBox.setVisible(false);
            conditionBox.setManaged(false);
        } else {
            conditionBox.setVisible(true);
            conditionBox.setManaged(true);
            // GOOD is preselected as the first entry.
            conditionCombo.getItems().setAll(List.of("GOOD", "DAMAGED", "RETIRED"));
            conditionCombo.getSelectionModel().selectFirst();
        }
    }

    @FXML
    private void onConfirm() {
        confirmed = true;
        close();
    }

    @FXML
    private void onCancel() {
        confirmed = false;
        close();
    }

    private void close() {
        // The window is reached through the spinner's scene and must be a Stage.
        Stage stage = (Stage) qtySpinner.getScene().getWindow();
        stage.close();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public int getQuantity() {
        return qtySpinner.getValue();
    }

    public String getCondition() {
        // For non-serialized lines init never fills the combo, so this returns only what the FXML
        // set.
        return conditionCombo.getValue();
    }

    public String getNotes() {
        return notesArea.getText();
    }
}
