package at.ralrimex.ui.utils;

import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Sets the owner window of dialogs and stages from a node of the calling view.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static void attachOwner(Dialog<?> dialog, Node node) {
        Window owner = ownerOf(node);
        if (owner != null) {
            dialog.initOwner(owner);
        }
    }

    public static void attachOwner(Stage stage, Node node) {
        Window owner = ownerOf(node);
        if (owner != null) {
            stage.initOwner(owner);
        }
    }

    private static Window ownerOf(Node node) {
        return node != null && node.getScene() != null ? node.getScene().getWindow() : null;
    }
}
