package at.ralrimex.testsupport;

import javafx.application.Platform;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The JavaFX toolkit for tests that load the program's views (needs a display: run under Xvfb). */
public final class TestFx {

    private TestFx() {
    }

    /** Starts the toolkit once for the whole test run. */
    public static void start() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, and it
            // may be called only once per JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by another test class
        }
    }

    /** Runs the work on the FX thread, after whatever is already queued there, and waits for it. */
    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        // A failure inside work comes back wrapped in ExecutionException. A task still queued
        // after 60 s gives TimeoutException.
        return task.get(60, TimeUnit.SECONDS);
    }
}
