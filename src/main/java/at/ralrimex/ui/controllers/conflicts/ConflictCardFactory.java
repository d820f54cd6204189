/*
 * Builds the JavaFX card shown for one sync conflict: a header with icon and summary from
 * ConflictUiMapper, optional version and error lines, and buttons for the actions the conflict
 * permits. Buttons appear only when the executor supports the conflict, and each one hands the
 * conflict and onChanged to ConflictActionExecutor. When no button can be shown, an explanatory
 * label takes their place.
 */
package at.ralrimex.ui.controllers.conflicts;

import at.ralrimex.core.sync.conflict.ConflictAware;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class ConflictCardFactory {

    private ConflictCardFactory() {}

    /**
     * Every call creates new nodes, and the card itself later serves as owner of the rename
     * dialog.
     */
    public static Node createCard(ConflictAware conflict,
                                  ConflictActionExecutor executor,
                                  Runnable onChanged) {

        VBox card = new VBox(8);
        card.getStyleClass().add("conflict-card");

        Label icon = new Label(ConflictUiMapper.icon(conflict.getConflictType()));
        icon.getStyleClass().add("conflict-icon");

        Label title = new Label(conflict.getEntityKind() + ": " + conflict.getDisplayName());
        title.getStyleClass().add("conflict-card-title");

        Label summary = new Label(ConflictUiMapper.summary(conflict));
        summary.getStyleClass().add("conflict-summary");

        HBox header = new HBox(10, icon, new VBox(title, summary));
        header.getStyleClass().add("conflict-header");

        VBox body = new VBox(6, header);

        // The version line appears only if at least one version is known; with local 3 and server
        // 5 it reads "Lokal: v3 → Server: v5", with only server 5 just "Server: v5".
        if (conflict.getLocalVersion() != null || conflict.getServerVersion() != null) {
            StringBuilder ver = new StringBuilder();

            if (conflict.getLocalVersion() != null) {
                ver.append("Lokal: v").append(conflict.getLocalVersion());
            }
            if (conflict.getServerVersion() != null) {
                if (!ver.isEmpty()) ver.append(" → ");
                ver.append("Server: v").append(conflict.getServerVersion());
            }

            Label verLabel = new Label(ver.toString());
            verLabel.getStyleClass().add("conflict-version");
            body.getChildren().add(verLabel);
        }

        // Null and blank error texts are both skipped, so an empty error label is never added.
        if (conflict.getSyncError() != null && !conflict.getSyncError().isBlank()) {
            Label err = new Label(conflict.getSyncError());
            err.setWrapText(true);
            err.getStyleClass().add("conflict-error");
            body.getChildren().add(err);
        }

        HBox actions = new HBox(10);
        actions.getStyleClass().add("conflict-actions");

        // Each button needs both executor support and the conflict's own capability flag;
        // hasAction records whether any button was added.
        boolean supported = executor.supports(conflict);
        boolean hasAction = false;

        if (supported && conflict.canRename()) {
            actions.getChildren().add(
                    actionButton("Umbenennen", () -> executor.rename(conflict, onChanged, card))
            );
            hasAction = true;
        }

        if (supported && conflict.canDiscardLocal()) {
            actions.getChildren().add(
                    actionButton("Server übernehmen", () -> executor.discard(conflict, onChanged))
            );
            hasAction = true;
        }

        if (supported && conflict.canRetryLater()) {
            actions.getChildren().add(
                    actionButton("Später versuchen", () -> executor.retryLater(conflict, onChanged))
            );
            hasAction = true;
        }

        // At most one fallback text is shown: the unsupported notice when the executor rejects the
        // conflict, otherwise the no-action notice when it is supported but none of the three
        // flags is set.
        if (!supported) {
            Label unsupported = new Label(
                    "Automatische Auflösung ist für diesen Konflikttyp noch nicht verfügbar. "
                            + "Bitte manuell prüfen oder über die Admin-Oberfläche bereinigen."
            );
            unsupported.setWrapText(true);
            unsupported.getStyleClass().add("conflict-manual-review");
            body.getChildren().add(unsupported);
        } else if (!hasAction) {
            Label noAction = new Label(
                    "Für diesen Konflikt ist keine direkte Aktion verfügbar. "
                            + "Bitte den Datensatz prüfen und erneut synchronisieren."
            );
            noAction.setWrapText(true);
            noAction.getStyleClass().add("conflict-manual-review");
            body.getChildren().add(noAction);
        }

        // The actions row is attached only when it holds at least one button, so an empty row
        // takes no space.
        if (hasAction) {
            body.getChildren().add(actions);
        }

        card.getChildren().add(body);
        // Lets the card stretch to the full width of its container.
        card.setMaxWidth(Double.MAX_VALUE);

        return card;
    }

    /**
     * Wraps the Runnable in a styled button; the ActionEvent itself is ignored.
     */
    private static Button actionButton(String text, Runnable action) {
        Button b = new Button(text);
        b.getStyleClass().add("conflict-action-btn");
        b.setOnAction(e -> action.run());
        return b;
    }
}
