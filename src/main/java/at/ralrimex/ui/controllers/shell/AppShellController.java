/*
 * Hosts the main window: a router-driven content area, a sidebar that reacts to width and hover, a
 * conflict drawer with a count badge, and a status bar with device, connection state, last sync
 * time and a clock. The constructor takes shared services from the DesktopAppConfig singleton.
 * FXML initialize then builds the view factory and router, loads the sidebar, wires sync
 * listeners, starts two daemon timer threads and the sync scheduler, and subscribes to conflict
 * events. Background callbacks touch the UI only through Platform.runLater. Logout and dispose
 * both stop that background work; logout also clears the session store and runs the injected
 * handler.
 */
package at.ralrimex.ui.controllers.shell;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.DeviceLocal;
import at.ralrimex.core.sync.bootstrap.DeviceBootstrapService;
import at.ralrimex.core.sync.conflict.ConflictResolutionService;
import at.ralrimex.core.sync.conflict.ConflictService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.manager.SyncCursorManager;
import at.ralrimex.core.sync.util.SyncCoordinator;
import at.ralrimex.core.sync.util.SyncState;
import at.ralrimex.ui.controllers.SidebarController;
import at.ralrimex.ui.controllers.conflicts.ConflictDrawerController;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.ViewFactory;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.sync.SyncScheduler;
import at.ralrimex.ui.utils.UiAnimations;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class AppShellController implements ConflictEventBus.Listener {

    @FXML private BorderPane root;
    @FXML private StackPane contentHost;
    @FXML private VBox sidebarWrapper;
    @FXML private VBox sidebarHost;
    @FXML private VBox conflictDrawerHost;
    @FXML private Label sidebarToggleIcon;
    @FXML private Button toggleSidebarBtn;
    @FXML private Button backButton;
    @FXML private Button syncButton;
    @FXML private Button conflictBadge;
    @FXML private Button logoutButton;
    @FXML private Label deviceLabel;
    @FXML private Label locationLabel;
    @FXML private Label nameLabel;
    @FXML private Label lastSyncLabel;
    @FXML private Label connectionLabel;
    @FXML private Label separator;
    @FXML private Label clockLabel;

    private final DesktopAppConfig config;
    private final SyncCoordinator syncCoordinator;
    private final SyncScheduler syncScheduler;
    private final SyncAutoTrigger syncAutoTrigger;
    private final DeviceBootstrapService bootstrapService;
    private final SyncCursorManager cursorManager;
    private final ConflictService conflictService;
    private final ConflictResolutionService resolutionService;
    /**
     * Created in initialize rather than in the constructor, because AppRouter needs the injected
     * contentHost.
     */
    private AppRouter router;
    private ViewFactory viewFactory;
    private Animation syncAnimation;

    private SidebarController sidebarController;
    private ConflictDrawerController conflictDrawerController;

    /**
     * Target widths handed to UiAnimations.sidebarToggle for the expanded and collapsed states.
     */
    private static final double SIDEBAR_EXPANDED = 220;
    private static final double SIDEBAR_COLLAPSED = 70;

    /**
     * The one sidebar state shared by the toggle button, the width listener and the hover
     * handlers. Each path animates only when the target state differs from this flag.
     */
    private boolean sidebarCollapsed = true;

    /**
     * Starts as OFFLINE, so the first reachable probe from the connection indicator counts as a
     * reconnect and triggers a pull.
     */
    private SyncState currentState = SyncState.OFFLINE;
    private ScheduledExecutorService connectionExecutor;
    private ScheduledExecutorService clockExecutor;
    /**
     * Set only from successful sync-cycle results. While it is null, the last-sync label falls
     * back to the cursor manager.
     */
    private OffsetDateTime lastSuccessfulSyncAt;

    /**
     * Hover delays: collapse waits 550 ms after the pointer leaves, and expand waits 80 ms after
     * it enters. Each handler stops the opposite timer, so quick in-and-out movement leaves only
     * the latest request pending.
     */
    private final PauseTransition collapseDelay = new PauseTransition(Duration.millis(550));
    private final PauseTransition expandDelay = new PauseTransition(Duration.millis(80));
    private Runnable logoutHandler;

    public AppShellController() {

        config = DesktopAppConfig.getInstance();

        syncCoordinator = config.getSyncCoordinator();
        syncAutoTrigger = new SyncAutoTrigger(syncCoordinator);
        syncScheduler = new SyncScheduler(syncCoordinator, 30);

        bootstrapService = config.getDeviceBootstrapService();
        cursorManager = config.getSyncCursorManager();

        conflictService = config.getConflictService();
        resolutionService = config.getResolutionService();
    }

    public void setLogoutHandler(Runnable logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    @FXML
    private void initialize() {

        viewFactory = new ViewFactory(config, syncAutoTrigger);
        router = new AppRouter(contentHost, viewFactory);
        // The factory and the router need each other, so the router is handed back to the factory
        // once both exist.
        viewFactory.setRouter(router);

        router.addRouteListener(route -> updateBackButton());

        // Must run after the router exists, because the sidebar controller receives it. It must
        // also run before the sidebar setup below, which calls sidebarController.
        loadSidebar();

        router.replace(Route.DASHBOARD, null);
        // Called directly as well, so the back button matches the router's history even if replace
        // does not notify route listeners.
        updateBackButton();

        sidebarWrapper.setPrefWidth(SIDEBAR_COLLAPSED);
        sidebarController.setCollapsed(true);
        updateSidebarToggleIcon();

        sidebarWrapper.setOnMouseEntered(e -> expandSidebar());
        sidebarWrapper.setOnMouseExited(e -> collapseSidebar());

        setSidebarResponsive();

        syncCoordinator.initialize();
        // Coordinator callbacks are wrapped in Platform.runLater, so label updates happen on the
        // JavaFX application thread whichever thread invokes them.
        syncCoordinator.setStateListener(state ->
                Platform.runLater(() -> updateConnectionState(state)));
        syncCoordinator.setSyncCycleListener(result ->
                Platform.runLater(() -> {
                    // A failed cycle leaves the previous timestamp in place, so the label keeps
                    // showing the last good sync.
                    if (result.success()) {
                        lastSuccessfulSyncAt = result.finishedAt();
                        updateLastSyncLabel();
                    }
                }));

        loadDeviceInfo();
        startConnectionIndicator();
        loadFonts();
        startClock();

        // One immediate pull at startup; the scheduler started next handles repeats.
        syncCoordinator.pullNowAsync();
        syncScheduler.start();

        ConflictEventBus.register(this);
        loadConflictDrawer();
        // The badge is computed once here. Later changes arrive through onConflictsChanged.
        updateConflictBadge();
    }

    private void loadFonts() {
        // A missing font resource throws NullPointerException here, which aborts initialize.
        Font.loadFont(Objects.requireNonNull(getClass().getResource(
                "/at/ralrimex/ui/fonts/DIGITALDREAMFATSKEWNARROW.ttf")).toExternalForm(), 12);
    }

    public AppRouter router() {
        return router;
    }

    public SyncAutoTrigger syncAutoTrigger() {
        return syncAutoTrigger;
    }

    @FXML
    private void onBack() {
        router.back();
    }

    /* ================= SIDEBAR ================= */

    @FXML
    private void toggleSidebar() {

        // The manual toggle works at any width. The width listener can override it later, once the
        // window crosses 900 or 1200.
        sidebarCollapsed = !sidebarCollapsed;

        UiAnimations.sidebarToggle(
                sidebarWrapper,
                sidebarCollapsed ? SIDEBAR_COLLAPSED : SIDEBAR_EXPANDED
        );

        sidebarController.setCollapsed(sidebarCollapsed);
        updateSidebarToggleIcon();
    }

    private void updateSidebarToggleIcon() {

        if (sidebarToggleIcon == null) return;

        // Shows › while collapsed, pointing toward expansion, and ‹ while expanded.
        sidebarToggleIcon.setText(sidebarCollapsed ? "›" : "‹");
    }

    /* ================= SYNC ================= */

    @FXML
    private void onManualSync() {
        syncCoordinator.pullNowAsync();
    }

    @FXML
    private void onLogout() {
        // Background work stops before the session is cleared and the handler runs, so timers stop
        // updating a shell that is being left.
        shutdownShellBackgroundWork();
        config.getSessionStore().clear();
        if (logoutHandler != null) {
            logoutHandler.run();
        }
    }

    private void shutdownShellBackgroundWork() {
        ConflictEventBus.unregister(this);
        // Dereferenced without a null check, so this needs initialize to have finished
        // loadConflictDrawer.
        conflictDrawerController.dispose();

        if (connectionExecutor != null) {
            connectionExecutor.shutdownNow();
            connectionExecutor = null;
        }

        if (syncAnimation != null) {
            syncAnimation.stop();
            syncAnimation = null;
        }

        if (clockExecutor != null) {
            clockExecutor.shutdownNow();
            clockExecutor = null;
        }

        // Stopping the scheduler comes last, and its exceptions are swallowed so they cannot stop
        // the logout steps that follow.
        try {
            syncScheduler.stop();
        } catch (Exception ignored) {
            // UI shutdown should never block logout
        }
    }

    /* ================= NAVIGATION ================= */

    private void updateBackButton() {

        if (backButton == null) return;

        boolean canGoBack = router.canGoBack();

        backButton.setVisible(canGoBack);
        // Managed is cleared along with visibility, so the hidden button takes no layout space.
        backButton.setManaged(canGoBack);
    }

    private void loadSidebar() {
        try {

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/at/ralrimex/ui/views/sidebar-view.fxml")
            );

            Node sidebar = loader.load();
            sidebarController = loader.getController();
            sidebarController.setRouter(router);

            sidebarHost.getChildren().setAll(sidebar);
            VBox.setVgrow(sidebar, Priority.ALWAYS);

        } catch (IOException e) {
            // Wrapped as unchecked because the FXML initialize callback cannot declare
            // IOException; the shell then fails to initialize.
            throw new RuntimeException("Failed to load sidebar", e);
        }
    }

    /* ================= RESPONSIVE ================= */

    private void setSidebarResponsive() {

        // Widths below 900 force a collapse and widths above 1200 force an expansion. In between,
        // the listener leaves the state alone and hover takes over. For example, shrinking from
        // 1300 to 1000 keeps the sidebar expanded until the pointer leaves it.
        root.widthProperty().addListener((obs, oldW, newW) -> {

            double width = newW.doubleValue();

            if (width < 900) {

                if (!sidebarCollapsed) {
                    sidebarCollapsed = true;
                    UiAnimations.sidebarToggle(sidebarWrapper, SIDEBAR_COLLAPSED);
                    sidebarController.setCollapsed(true);
                }

            } else if (width > 1200) {

                if (sidebarCollapsed) {
                    sidebarCollapsed = false;
                    UiAnimations.sidebarToggle(sidebarWrapper, SIDEBAR_EXPANDED);
                    sidebarController.setCollapsed(false);
                }
            }
            updateSidebarToggleIcon();
        });
    }

    private boolean isHoverSidebarEnabled() {
        // Uses the same boundaries as the width listener, but inclusive. At exactly 900 or 1200
        // neither width branch fires and hover stays active.
        return root != null && root.getWidth() >= 900 && root.getWidth() <= 1200;
    }

    private void expandSidebar() {
        if (!isHoverSidebarEnabled()) return;

        collapseDelay.stop();
        // The finish handler is replaced on each entry. The state check inside it makes repeated
        // enters harmless.
        expandDelay.setOnFinished(e -> {
            if (sidebarCollapsed) {
                sidebarCollapsed = false;
                UiAnimations.sidebarToggle(sidebarWrapper, SIDEBAR_EXPANDED);
                sidebarController.setCollapsed(false);
            }
            updateSidebarToggleIcon();
        });
        expandDelay.playFromStart();
    }

    private void collapseSidebar() {
        if (!isHoverSidebarEnabled()) return;

        expandDelay.stop();
        collapseDelay.setOnFinished(e -> {
            if (!sidebarCollapsed) {
                sidebarCollapsed = true;
                UiAnimations.sidebarToggle(sidebarWrapper, SIDEBAR_COLLAPSED);
                sidebarController.setCollapsed(true);
            }
            updateSidebarToggleIcon();
        });
        collapseDelay.playFromStart();
    }

    /* ================= DEVICE ================= */

    private void loadDeviceInfo() {

        // The returned device is used without a null check, so a registered device must already
        // exist.
        DeviceLocal device = bootstrapService.getRegisteredDevice();

        deviceLabel.setText(device.getDeviceName());
        locationLabel.setText(device.getLocationName());

        // The parent location is shown only when present and different from the device's own
        // location. Otherwise it is hidden and removed from layout.
        if (device.getParentLocationName() != null &&
                !device.getParentLocationName().equals(device.getLocationName())) {
            nameLabel.setText(device.getParentLocationName());
            nameLabel.setManaged(true);
            nameLabel.setVisible(true);
        } else {
            nameLabel.setManaged(false);
            nameLabel.setVisible(false);
        }

        updateLastSyncLabel();
    }

    private void updateLastSyncLabel() {

        // Both sources are converted to the system default zone and shown as
        // hours:minutes:seconds.
        var formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

        if (lastSuccessfulSyncAt != null) {
            lastSyncLabel.setText("Last Sync " + formatLocalTime(lastSuccessfulSyncAt, formatter));
            return;
        }

        // Before any successful cycle in this session, the latest stored cursor is shown instead.
        // Null, OffsetDateTime.MIN or any exception from the cursor manager shows a dash.
        try {
            OffsetDateTime latestCursor = cursorManager.getLatestCursor();

            if (latestCursor == null || latestCursor.equals(OffsetDateTime.MIN)) {
                lastSyncLabel.setText("Last Sync -");
                return;
            }

            lastSyncLabel.setText("Last Sync " + formatLocalTime(latestCursor, formatter));

        } catch (Exception e) {
            lastSyncLabel.setText("Last Sync -");
        }
    }

    private String formatLocalTime(OffsetDateTime timestamp, DateTimeFormatter formatter) {
        return timestamp
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(formatter);
    }

    /* ================= LIVE CONNECTION ================= */

    private void startConnectionIndicator() {

        // A daemon thread, so the probe does not keep the JVM alive once other threads end.
        connectionExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "connection-indicator");
            t.setDaemon(true);
            return t;
        });

        // The reachability probe runs on the background thread immediately and then every 5
        // seconds. Only the resulting state change moves to the FX thread.
        connectionExecutor.scheduleAtFixedRate(() -> {

            boolean reachable = syncCoordinator.isServerReachable();

            Platform.runLater(() -> {

                // OFFLINE turning reachable switches to ONLINE and starts a pull. Unreachable sets
                // OFFLINE unless a sync is running, so a failed probe cannot overwrite SYNCING.
                // Reachable while ONLINE or SYNCING changes nothing.
                if (reachable && currentState == SyncState.OFFLINE) {
                    updateConnectionState(SyncState.ONLINE);
                    syncCoordinator.pullNowAsync(); // auto-sync on reconnect
                } else if (!reachable && currentState != SyncState.SYNCING) {
                    updateConnectionState(SyncState.OFFLINE);
                }
            });

        }, 0, 5, TimeUnit.SECONDS);
    }

    private void updateConnectionState(SyncState state) {

        // The breathing animation can stop mid-cycle, so opacity and scale are reset. The field is
        // not cleared here; only the SYNCING branch reassigns it.
        if (syncAnimation != null) {
            syncAnimation.stop();

            connectionLabel.setOpacity(1);
            connectionLabel.setScaleX(1);
            connectionLabel.setScaleY(1);
        }

        currentState = state;

        switch (state) {

            case OFFLINE -> {
                connectionLabel.setText("🔴 Offline");
                connectionLabel.getStyleClass().setAll("status-offline");
            }

            case ONLINE -> {
                connectionLabel.setText("🟢 Online");
                connectionLabel.getStyleClass().setAll("status-online");
                // Entering ONLINE refreshes the last-sync label, which may pick up a newer cursor.
                updateLastSyncLabel();
            }

            case SYNCING -> {
                connectionLabel.setText("🔵 Syncing");
                connectionLabel.getStyleClass().setAll("status-syncing");

                syncAnimation = UiAnimations.breathing(connectionLabel);
            }
        }
    }

    /* ================= CONFLICTS ================= */

    @FXML
    private void toggleConflictDrawer() {

        // Opening makes the drawer visible and reloads its contents before sliding in. Closing
        // hides and unmanages it only after the slide-out animation finishes.
        if (!conflictDrawerHost.isVisible()) {

            conflictDrawerHost.setVisible(true);
            conflictDrawerHost.setManaged(true);
            conflictDrawerController.reloadAsync();

            UiAnimations.slideInFromRight(conflictDrawerHost);

        } else {

            UiAnimations.slideOutToRight(
                    conflictDrawerHost,
                    () -> {
                        conflictDrawerHost.setVisible(false);
                        conflictDrawerHost.setManaged(false);
                    }
            );
        }
    }

    private void loadConflictDrawer() {

        try {

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/at/ralrimex/ui/views/conflicts/conflict-drawer.fxml")
            );

            Node drawer = loader.load();
            conflictDrawerController = loader.getController();

            conflictDrawerController.setConflictResolutionService(resolutionService);
            conflictDrawerController.setConflictService(conflictService);

            conflictDrawerHost.getChildren().setAll(drawer);

        } catch (IOException e) {
            throw new RuntimeException("Failed to load conflict drawer", e);
        }
    }

    private void updateConflictBadge() {

        // Zero conflicts hides the badge and slides an open drawer shut. Otherwise the badge shows
        // the count, for example 3 conflicts gives "⚠ 3".
        int count = conflictService.countConflicts();
        boolean hasConflicts = count > 0;
        conflictBadge.setVisible(hasConflicts);
        conflictBadge.setManaged(hasConflicts);

        if (!hasConflicts) {
            if (conflictDrawerHost.isVisible()) {
                UiAnimations.slideOutToRight(
                        conflictDrawerHost,
                        () -> {
                            conflictDrawerHost.setVisible(false);
                            conflictDrawerHost.setManaged(false);
                        }
                );
            }
            return;
        }

        conflictBadge.setText("⚠ " + count);
    }

    private void startClock() {

        // The first update runs immediately, so the label is not blank during the one-second
        // initial delay of the timer.
        updateClockLabel();

        clockExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "shell-clock");
            t.setDaemon(true);
            return t;
        });

        clockExecutor.scheduleAtFixedRate(
                () -> Platform.runLater(this::updateClockLabel),
                1,
                1,
                TimeUnit.SECONDS
        );
    }

    private void updateClockLabel() {

        var formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm:ss");
        // Formatted in the system default time zone as day.month.year followed by the time.
        clockLabel.setText(LocalDateTime.now().format(formatter));
    }

    @Override
    public void onConflictsChanged() {
        // Conflict events may arrive on any thread, so the badge update is posted to the FX
        // thread.
        Platform.runLater(this::updateConflictBadge);
    }

    public void dispose() {
        // Runs the same teardown as logout, but leaves the session store alone and does not run
        // the logout handler.
        shutdownShellBackgroundWork();
    }
}
