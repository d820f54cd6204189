/*
 * Fills the conflict drawer's list with one card per conflict and rebuilds it whenever the
 * conflict event bus reports a change or a card action completes. Conflicts are fetched from
 * ConflictService on a background daemon thread and rendered on the JavaFX thread. Both services
 * should be set before reloading; without a ConflictService a reload does nothing.
 */
package at.ralrimex.ui.controllers.conflicts;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictResolutionService;
import at.ralrimex.core.sync.conflict.ConflictService;
import at.ralrimex.core.sync.event.ConflictEventBus;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ConflictDrawerController implements ConflictEventBus.Listener {

    @FXML
    private VBox conflictList;

    private ConflictService conflictService;
    private ConflictResolutionService resolutionService;

    /**
     * Prevents a second registration with the event bus if initialize runs again on this instance.
     */
    private boolean registered;

    public void setConflictService(ConflictService conflictService) {
        this.conflictService = conflictService;
    }

    public void setConflictResolutionService(ConflictResolutionService service) {
        this.resolutionService = service;
    }

    @FXML
    private void initialize() {
        if (!registered) {
            ConflictEventBus.register(this);
            registered = true;
        }
        conflictList.setFillWidth(true);
    }


    /**
     * The fetch runs off the FX thread so a slow query does not freeze the UI; the result reaches
     * render through Platform.runLater.
     */
    public void reloadAsync() {
        if (conflictService == null) return;

        Thread t = new Thread(() -> {
            List<ConflictAware> conflicts;
            try {
                conflicts = conflictService.findAllConflicts();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            Platform.runLater(() -> render(conflicts));
        }, "conflict-drawer-reload");

        t.setDaemon(true);
        t.start();
    }

    private void render(List<ConflictAware> conflicts) {
        // Each render replaces all cards, so resolved conflicts disappear from the list.
        conflictList.getChildren().clear();

        if (conflicts.isEmpty()) {
            Label empty = new Label("Keine Konflikte");
            empty.getStyleClass().add("conflict-empty");
            conflictList.getChildren().add(empty);
            return;
        }

        ConflictActionExecutor executor = new ConflictActionExecutor(resolutionService);

        for (ConflictAware conflict : conflicts) {
            // Passing reloadAsync as onChanged makes every completed card action refetch the whole
            // list.
            Node card = ConflictCardFactory.createCard(conflict, executor, this::reloadAsync);
            conflictList.getChildren().add(card);
        }
    }

    @Override
    public void onConflictsChanged() {
        // Starts the reload from the FX thread whichever thread delivers the event.
        Platform.runLater(this::reloadAsync);
    }

    /**
     * Counterpart to the registration in initialize; registered is not reset here.
     */
    public void dispose() {
        ConflictEventBus.unregister(this);
    }
}
