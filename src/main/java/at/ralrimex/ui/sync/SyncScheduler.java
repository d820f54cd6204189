package at.ralrimex.ui.sync;

import at.ralrimex.core.sync.util.SyncCoordinator;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Periodically triggers background synchronizations
 * in a JavaFX-friendly way using a {@link Timeline}.
 * <p>
 * This class is UI-agnostic:
 * it does not know about any toast/notification system.
 */
public final class SyncScheduler {

    private final Timeline timeline;

    /**
     * The first sync fires after one full interval, not at start(); the interval is not
     * range-checked.
     */
    public SyncScheduler(SyncCoordinator coordinator, int secondsInterval) {
        this.timeline = new Timeline(
                new KeyFrame(
                        Duration.seconds(secondsInterval),
                        event -> coordinator.syncMutationsAsync()
                )
        );
        // Repeats until stop(); the handler runs on the JavaFX application thread.
        this.timeline.setCycleCount(Timeline.INDEFINITE);
    }

    public void start() {
        timeline.play();
    }

    public void stop() {
        timeline.stop();
    }
}
