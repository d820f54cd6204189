/*
 * Opens the product picker as an application-modal window of 760 by 560. It passes the service and
 * the callback for product and quantity to its controller, then waits until the window closes.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.function.BiConsumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SelectProductDialog {

    public static void show(
            Node ownerNode,
            ProductService productService,
            BiConsumer<ProductLocal, Integer> onSelected
    ) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    SelectProductDialog.class.getResource("/at/ralrimex/ui/views/rentals/select-product-dialog.fxml")
            );

            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Produkt auswählen");

            // load() must run before getController() below, since the controller is created while
            // loading.
            stage.setScene(new Scene(loader.load(), 760, 560));

            DialogUtils.attachOwner(stage, ownerNode);

            SelectProductDialogController c = loader.getController();
            c.init(productService, onSelected);

            stage.showAndWait();

        } catch (Exception e) {
            // Failures are not rethrown: the stack trace is printed, and an error alert owned by
            // the calling node shows the message, or a fallback text when the message is null.
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Fehler beim Öffnen der Produktauswahl");
            alert.setContentText(e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler.");
            DialogUtils.attachOwner(alert, ownerNode);
            alert.showAndWait();
        }
    }
}
