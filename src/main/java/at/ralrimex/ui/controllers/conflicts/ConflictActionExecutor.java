/*
 * Carries out the resolution actions offered on a conflict card: discard, retry later and rename.
 * Each action calls ConflictResolutionService and then runs the caller's onChanged callback so the
 * view can refresh; rename first asks the user for the new name in a modal dialog.
 */
package at.ralrimex.ui.controllers.conflicts;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictResolutionService;
import at.ralrimex.ui.utils.DialogUtils;

import javafx.scene.Node;
import javafx.scene.control.TextInputDialog;

public class ConflictActionExecutor {

    private final ConflictResolutionService resolutionService;

    public ConflictActionExecutor(ConflictResolutionService resolutionService) {
        this.resolutionService = resolutionService;
    }

    public boolean supports(ConflictAware entity) {
        return resolutionService.supports(entity);
    }

    public void discard(ConflictAware entity, Runnable onChanged) {
        resolutionService.discard(entity);
        // The callback runs only after the service call returns, so a throwing service call leaves
        // the view unrefreshed.
        onChanged.run();
    }

    public void retryLater(ConflictAware entity, Runnable onChanged) {
        resolutionService.retryLater(entity);
        onChanged.run();
    }

    public void rename(ConflictAware entity, Runnable onChanged, Node ownerNode) {
        TextInputDialog dialog = new TextInputDialog(entity.getDisplayName());
        dialog.setHeaderText("Produkt umbenennen");
        dialog.setContentText("Neuer Name:");
        DialogUtils.attachOwner(dialog, ownerNode);

        // showAndWait blocks until the dialog closes; cancelling yields an empty Optional, so
        // neither rename nor onChanged runs.
        dialog.showAndWait().ifPresent(name -> {
            resolutionService.rename(entity, name);
            onChanged.run();
        });
    }
}
