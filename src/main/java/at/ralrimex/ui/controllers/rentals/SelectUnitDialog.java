/*
 * Opens the unit picker for one product as an application-modal window of 640 by 460. It passes
 * the service, the product and the unit callback to its controller, then waits until the window
 * closes.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SelectUnitDialog {

    public static void show(
            Node ownerNode,
            ProductService productService,
            ProductLocal product,
            Consumer<ProductUnitLocal> onSelected
    ) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    SelectUnitDialog.class.getResource("/at/ralrimex/ui/views/rentals/select-unit-dialog.fxml")
            );

            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Einheit auswählen");
            // Loading inside the scene constructor creates the controller that getController()
            // returns further down.
            stage.setScene(new Scene(loader.load(), 640, 460));

            DialogUtils.attachOwner(stage, ownerNode);

            SelectUnitDialogController c = loader.getController();
            // init runs before showAndWait, so the controller is set up before the window appears.
            c.init(productService, product, onSelected);

            stage.showAndWait();

        } catch (Exception e) {
            // Errors are not rethrown: the trace is printed, and an error alert with the message,
            // or a fallback text, is shown over the owner.
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Fehler beim Öffnen der Einheitenauswahl");
            alert.setContentText(e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler.");
            DialogUtils.attachOwner(alert, ownerNode);
            alert.showAndWait();
        }
    }
}
