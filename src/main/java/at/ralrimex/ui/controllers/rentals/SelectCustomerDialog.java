/*
 * Opens the customer picker: it loads the FXML, wires the controller to the given service and
 * result handler, and blocks the caller in showAndWait until the window closes.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class SelectCustomerDialog {

    public static void show(Node ownerNode, CustomerService customerService, Consumer<CustomerLocal> handler) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    SelectCustomerDialog.class.getResource("/at/ralrimex/ui/views/rentals/select-customer-view.fxml")
            );
            Parent root = loader.load();

            // The controller exists only after load(), which has already run initialize, so
            // setting the service here fills the table with its first load.
            SelectCustomerController c = loader.getController();
            c.setCustomerService(customerService);
            c.setSelectionHandler(handler);

            Stage dialog = new Stage();
            dialog.setScene(new Scene(root));
            dialog.setTitle("Kunde auswählen");
            DialogUtils.attachOwner(dialog, ownerNode);

            // damit Cancel/Select das Fenster schließen kann
            c.setDialogStage(dialog);

            dialog.showAndWait();

        } catch (Exception e) {
            // Any load or setup failure reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
