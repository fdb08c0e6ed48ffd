/*
 * Drives the bottom playback bar and two overlays on the content area: a full-size player page and
 * a queue panel that slides up from the bottom. The constructor only stores the injected controls
 * and services. init must then run once: it binds the progress slider and time labels to
 * AudioPlayerService properties, wires the buttons and hotkeys, restores the saved volume and last
 * track from PlayerStateDAO, and loads both overlays from FXML into contentOverlayPane. Player
 * status callbacks refresh the play icon, the cached favourite state and the mini cover. Favourite
 * changes are shared with other views through FavoriteService, and play mode through QueueService
 * listeners.
 */
package pelterio.soufone_proto.managers;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.EventTarget;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import pelterio.soufone_proto.controllers.BigPlayerController;
import pelterio.soufone_proto.controllers.MainLayoutController;
import pelterio.soufone_proto.controllers.QueueController;
import pelterio.soufone_proto.controllers.SearchController;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.PlayerStateDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.PlayerState;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.FavoriteService;
import pelterio.soufone_proto.services.Mp3Player;
import pelterio.soufone_proto.services.QueueService;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Manages all player-related controls and interactions
 * Includes: bottom player bar (integrated), big player overlay, queue panel,
 * seeking, volume, play modes, favorites, hotkeys and player state restoration
 */
public class PlayerControlsManager {

    private static final Logger LOGGER = Logger.getLogger(PlayerControlsManager.class.getName());

    // FXML components of the bottom player bar
    private final ToggleButton bottomOpenBigPlayerButton;
    private final Button bottomPrevButton;
    private final Button bottomPlayPauseButton;
    private final Button bottomNextButton;
    private final Button bottomQueueButton;
    private final Slider bottomProgressBar;
    private final Label bottomCurrentTimeLabel;
    private final Label bottomTotalTimeLabel;
    private final FontIcon bottomPlayPauseIcon;
    private final Button playModeButton;
    private final Button bottomFavoriteButton;
    private final Button volumeButton;

    // Overlay containers
    private final StackPane contentPane;
    private final StackPane contentOverlayPane;
    private final VBox miniCoverContainer;

    // Services and Controllers
    private final AudioPlayerService playerService;
    private final QueueService queueService = QueueService.getInstance();
    private final AudioDAO audioDAO;
    private final MainLayoutController mainController;
    private final NavigationManager navigationManager;

    // UI components
    private Slider volumeSlider;

    // Favorite system state
    private Integer currentFavouriteAudioId;
    /**
     * These three fields cache the favourite state of the track the player reports as current.
     * currentAudioIsFavorite is null when that state is unknown: no current track, no matching
     * row, or a failed query. The heart icon then shows as not favourite.
     */
    private Audio currentFavouriteAudio;
    private Boolean currentAudioIsFavorite;

    // UI breakpoint - non-essential controls hide below this width
    private static final double COMPACT_CONTROLS_THRESHOLD = 250.0;

    // Queue panel drag threshold: release below this height and it closes
    private static final double QUEUE_CLOSE_THRESHOLD = 120.0;
    // Initial queue panel height as fraction of content area (0.0–1.0)
    private static final double QUEUE_INITIAL_HEIGHT_RATIO = 0.5;

    /**
     * Current queue panel height in pixels. It stays 0 until the panel is first shown, and
     * hideQueuePanel then falls back to the full overlay height. dragStartY and dragStartHeight
     * hold the pointer's screen Y and this height at the moment the drag handle was pressed.
     */
    private double queuePanelHeight = 0.0;
    private double dragStartY = 0.0;
    private double dragStartHeight = 0.0;

    /**
     * Seek settle window. After a seek, currentTime updates are dropped until
     * suppressProgressSyncUntilMs, which is SEEK_UI_SETTLE_MS (220 ms) later. The slider therefore
     * keeps the position the user picked instead of taking whatever time the player reports in
     * that interval.
     */
    private volatile boolean suppressProgressSync = false;
    private volatile long suppressProgressSyncUntilMs = 0L;
    private static final long SEEK_UI_SETTLE_MS = 220L;

    // Overlay state
    private Region bigPlayerOverlay;
    private BigPlayerController bigPlayerController;
    private boolean isBigPlayerVisible = false;
    private AnchorPane queuePanelOverlay;
    private boolean isQueuePanelVisible = false;

    /**
     * Only stores references; no binding, listener or overlay exists until init runs. Before that,
     * the queue show and hide methods return early on the null panel, and showBigPlayer loads its
     * overlay on demand.
     */
    public PlayerControlsManager(
            ToggleButton bottomOpenBigPlayerButton,
            Button bottomPrevButton,
            Button bottomPlayPauseButton,
            Button bottomNextButton,
            Button bottomQueueButton,
            Slider bottomProgressBar,
            Label bottomCurrentTimeLabel,
            Label bottomTotalTimeLabel,
            FontIcon bottomPlayPauseIcon,
            Button playModeButton,
            Button bottomFavoriteButton,
            Button volumeButton,
            StackPane contentPane,
            StackPane contentOverlayPane,
            VBox miniCoverContainer,
            AudioPlayerService playerService,
            AudioDAO audioDAO,
            MainLayoutController mainController,
            NavigationManager navigationManager) {
        this.bottomOpenBigPlayerButton = bottomOpenBigPlayerButton;
        this.bottomPrevButton = bottomPrevButton;
        this.bottomPlayPauseButton = bottomPlayPauseButton;
        this.bottomNextButton = bottomNextButton;
        this.bottomQueueButton = bottomQueueButton;
        this.bottomProgressBar = bottomProgressBar;
        this.bottomCurrentTimeLabel = bottomCurrentTimeLabel;
        this.bottomTotalTimeLabel = bottomTotalTimeLabel;
        this.bottomPlayPauseIcon = bottomPlayPauseIcon;
        this.playModeButton = playModeButton;
        this.bottomFavoriteButton = bottomFavoriteButton;
        this.volumeButton = volumeButton;
        this.contentPane = contentPane;
        this.contentOverlayPane = contentOverlayPane;
        this.miniCoverContainer = miniCoverContainer;
        this.playerService = playerService;
        this.audioDAO = audioDAO;
        this.mainController = mainController;
        this.navigationManager = navigationManager;
    }

    /**
     * Initialize all player controls
     */
    public void init() {
        // Bindings and handlers are set up before restorePlayerState, so any player property that
        // loadTrack changes during the restore already reaches the slider and labels.
        bindProgressAndTime();
        makeSliderClickable();
        setupTransportButtons();
        setupFavouriteButton();
        setupPlayModeButton();
        setupVolumeControl();
        restorePlayerState();

        // Listen for playback status changes
        playerService.addStatusListener(this::onPlaybackStatusChanged);

        // Register overlays
        initializeBigPlayer();
        // The queue panel is added to contentOverlayPane after the big player, so it starts above
        // it in child order; showBigPlayer raises it again whenever both are open.
        initializeQueuePanel();
        setupResponsiveControls();
        setupHotKeys();
    }

    /**
     * Wire all keyboard shortcuts.
     */
    private void setupHotKeys() {
        // Each callback below is registered on the shared HotKeyManager. The key handler itself is
        // attached to the scene that holds the bottom bar.
        HotKeyManager hkm = HotKeyManager.getInstance();

        // Register callbacks
        hkm.setOnPlayPause(() -> {
            Integer id = playerService.getCurrentAudioId();
            String path = playerService.getCurrentAudioPath();
            // As with the play/pause button, nothing happens until the player has both a current
            // id and a path.
            if (id != null && path != null) {
                playerService.playOrPause(id, path);
            }
        });
        hkm.setOnPrevious(() -> {
            // previous() and next() may return null; only a non-null entry starts playback.
            var prev = queueService.previous();
            if (prev != null) playerService.playOrPause(prev.getId(), prev.getPath());
        });
        hkm.setOnNext(() -> {
            var next = queueService.next();
            if (next != null) playerService.playOrPause(next.getId(), next.getPath());
        });
        // Callbacks that touch controls are posted with Platform.runLater so they run on the
        // JavaFX application thread. Firing the toggle button reuses its action handler, so the
        // tooltip and selection change exactly as they do on a click.
        hkm.setOnBigPlayer(() -> Platform.runLater(bottomOpenBigPlayerButton::fire));
        hkm.setOnQueue(() -> Platform.runLater(this::toggleQueuePanel));
        hkm.setOnFavorite(() -> Platform.runLater(this::onFavoriteClicked));
        hkm.setOnPlayMode(() -> Platform.runLater(queueService::cyclePlayMode));

        // Install scene key handler as soon as the scene is ready.
        bottomPlayPauseButton.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // Runs on every scene change, so the handler is installed again if the bar is moved to
            // a new scene.
            if (newScene != null) hkm.installKeyHandler(newScene);
        });
        // Also install immediately if already in a scene at startup.
        if (bottomPlayPauseButton.getScene() != null) {
            hkm.installKeyHandler(bottomPlayPauseButton.getScene());
        }
    }

    public void showBigPlayer() {
        mainController.setMiniCoverForceHidden(true);
        // Setting the selection here keeps the toggle matched to the overlay when this method is
        // called directly rather than through the button.
        bottomOpenBigPlayerButton.setSelected(true);
        // Retries the FXML load when it failed in init. If the overlay is still null, the else
        // branch opens the same FXML as a normal page, and the flag is set true in both cases.
        if (bigPlayerOverlay == null) initializeBigPlayer();
        if (bigPlayerOverlay != null) {
            bigPlayerOverlay.setVisible(true);
            bigPlayerOverlay.toFront();
            // An open queue panel stays above the big player.
            if (isQueuePanelVisible && queuePanelOverlay != null) {
                queuePanelOverlay.toFront();
            }
            if (bigPlayerController != null && !bigPlayerController.isValid()) {
                bigPlayerController.setMainController(mainController);
            }
            // refreshDisplay runs on every show, after a controller that reports itself invalid
            // has been given its main controller again.
            if (bigPlayerController != null) bigPlayerController.refreshDisplay();
        } else {
            mainController.loadPage("/pelterio/soufone_proto/BigPlayerPage.fxml");
        }
        isBigPlayerVisible = true;
    }

    public void hideBigPlayer() {
        isBigPlayerVisible = false;
        bottomOpenBigPlayerButton.setSelected(false);
        // The overlay node stays in contentOverlayPane and is only hidden, so the next show reuses
        // it; its controller is unbound while hidden.
        if (bigPlayerOverlay != null) {
            bigPlayerOverlay.setVisible(false);
            if (bigPlayerController != null) bigPlayerController.unbind();
        }
        mainController.setMiniCoverForceHidden(false);
    }

    public void showQueuePanel() {
        // A null panel means the FXML failed to load, and the call does nothing.
        if (queuePanelOverlay == null) return;
        double overlayH = contentOverlayPane.getHeight();
        double overlayW = contentOverlayPane.getWidth();
        // Each opening resets the height to half the overlay, discarding any size from an earlier
        // drag. Example: a 600 px overlay gives a 300 px panel.
        queuePanelHeight = overlayH * QUEUE_INITIAL_HEIGHT_RATIO;

        queuePanelOverlay.resize(overlayW, queuePanelHeight);
        // The panel is unmanaged, so these calls alone position it. With the example numbers,
        // layoutY 300 puts its top at 300, and translateY 300 pushes it down to 600, just under
        // the bottom edge. The transition then slides it back to translate 0 over 280 ms.
        queuePanelOverlay.setLayoutY(overlayH - queuePanelHeight);
        queuePanelOverlay.setTranslateY(queuePanelHeight);
        queuePanelOverlay.setVisible(true);
        queuePanelOverlay.toFront();

        TranslateTransition tt = new TranslateTransition(Duration.millis(280), queuePanelOverlay);
        tt.setToY(0);
        tt.setInterpolator(Interpolator.EASE_OUT);
        tt.play();

        // The flag flips at once, not when the animation ends.
        isQueuePanelVisible = true;
    }

    public void hideQueuePanel() {
        if (queuePanelOverlay == null) return;
        // Use the captured panel height (not the full overlay height) so the slide
        // starts from the visible position of the panel's top edge.
        double slideDistance = (queuePanelHeight > 0) ? queuePanelHeight : contentOverlayPane.getHeight();

        TranslateTransition tt = new TranslateTransition(Duration.millis(250), queuePanelOverlay);
        tt.setToY(slideDistance);
        tt.setInterpolator(Interpolator.EASE_IN);
        // After sliding out, the panel is hidden, its translation reset and its layoutY parked at
        // the overlay's bottom edge. This matches where the height listener keeps it while closed.
        tt.setOnFinished(e -> {
            queuePanelOverlay.setVisible(false);
            queuePanelOverlay.setTranslateY(0);
            queuePanelOverlay.setLayoutY(contentOverlayPane.getHeight());
        });
        tt.play();

        isQueuePanelVisible = false;
    }

    /**
     * Shuts down and removes all SearchController nodes from contentOverlayPane.
     */
    public void closeSearchOverlays() {
        // Matches are collected into a list first, so the children list is not changed while the
        // stream is walking it. Each controller is shut down before its node is removed.
        var toRemove = contentOverlayPane.getChildren().stream()
                .filter(n -> n.getUserData() instanceof SearchController)
                .toList();
        toRemove.forEach(n -> ((SearchController) n.getUserData()).shutdown());
        contentOverlayPane.getChildren().removeAll(toRemove);
    }

    /**
     * Wires up drag-to-resize / dismiss on the QueuePanel's drag handle.
     * Dragging the handle up makes the panel taller; dragging below
     * {@link #QUEUE_CLOSE_THRESHOLD} on release closes it.
     */
    private void setupQueuePanelDrag(HBox dragHandle) {
        dragHandle.setOnMousePressed(e -> {
            dragStartY = e.getScreenY();
            // The press records the start point. Every drag event is measured from this point, not
            // from the previous event, so rounding does not build up.
            dragStartHeight = queuePanelHeight;
            e.consume();
        });

        dragHandle.setOnMouseDragged(e -> {
            double delta = e.getScreenY() - dragStartY;   // positive = moving down
            double newHeight = dragStartHeight - delta;        // moving down → shrink
            // The height is clamped between 60 px and the overlay height. Example: pressed at 300
            // px and dragged 200 px down gives 100. Dragged 400 px up on a 600 px overlay gives
            // 700, clamped to 600.
            newHeight = Math.max(60, Math.min(newHeight, contentOverlayPane.getHeight()));
            queuePanelHeight = newHeight;
            queuePanelOverlay.resize(contentOverlayPane.getWidth(), newHeight);
            // Moving layoutY with the height keeps the panel's bottom edge on the overlay's bottom
            // edge while its top follows the pointer.
            queuePanelOverlay.setLayoutY(contentOverlayPane.getHeight() - newHeight);
            e.consume();
        });

        dragHandle.setOnMouseReleased(e -> {
            // A release at 120 px or more leaves the panel at the dragged height. With the example
            // above, 100 < 120, so the panel closes.
            if (queuePanelHeight < QUEUE_CLOSE_THRESHOLD) {
                hideQueuePanel();
            }
            e.consume();
        });
    }

    public void toggleQueuePanel() {
        if (isQueuePanelVisible) {
            hideQueuePanel();
        } else {
            showQueuePanel();
        }
    }

    public boolean isBigPlayerVisible() {
        return isBigPlayerVisible;
    }

    private void bindProgressAndTime() {
        // The slider max follows the track duration, so slider values are in the same seconds as
        // currentTime and go straight to seekTo.
        bottomProgressBar.maxProperty().bind(playerService.totalDurationProperty());

        playerService.currentTimeProperty().addListener((obs, oldVal, newVal) -> {
            // While the user drags the thumb, player updates are dropped so the thumb stays under
            // the pointer.
            if (bottomProgressBar.isValueChanging()) {
                return;
            }
            long now = System.currentTimeMillis();
            // Updates inside the settle window are dropped as well. The first update after the
            // window clears the flag, so later updates skip the clock comparison.
            if (suppressProgressSync && now < suppressProgressSyncUntilMs) {
                return;
            }
            suppressProgressSync = false;
            bottomProgressBar.setValue(newVal.doubleValue());
        });

        bottomProgressBar.valueChangingProperty().addListener((obs, wasChanging, isChanging) -> {
            // A seek is sent once, when a thumb drag ends (changing goes from true to false), not
            // for every intermediate value.
            if (wasChanging && !isChanging) {
                beginUiSeekSettleWindow();
                playerService.seekTo(bottomProgressBar.getValue());
            }
        });

        // The labels are bound straight to the player properties. Unlike the slider, they keep
        // showing the player's time during a drag or a settle window.
        bottomCurrentTimeLabel.textProperty().bind(
                Bindings.createStringBinding(
                        () -> formatTime(playerService.currentTimeProperty().get()),
                        playerService.currentTimeProperty()
                )
        );

        bottomTotalTimeLabel.textProperty().bind(
                Bindings.createStringBinding(
                        () -> formatTime(playerService.totalDurationProperty().get()),
                        playerService.totalDurationProperty()
                )
        );
    }

    private void makeSliderClickable() {
        bottomProgressBar.setOnMousePressed(event -> {
            // Only primary-button presses jump to a position.
            if (!event.isPrimaryButtonDown()) return;

            EventTarget target = event.getTarget();
            // Presses on the thumb are left to the slider's own dragging, which seeks through the
            // valueChanging listener.
            if (target instanceof Node n && n.getStyleClass().contains("thumb")) return;

            double width = bottomProgressBar.getWidth();
            // A slider that has not been laid out yet has width 0; returning here avoids dividing
            // by zero.
            if (width <= 0) return;

            // The press x is mapped linearly onto min..max. Example: width 400, x 100, min 0 and
            // max 240 give 0.25, so the new value is 60 seconds.
            double percent = event.getX() / width;
            double newValue = bottomProgressBar.getMin() +
                    percent * (bottomProgressBar.getMax() - bottomProgressBar.getMin());

            // The clamp keeps the result within min..max whatever x is.
            newValue = Math.max(bottomProgressBar.getMin(), Math.min(bottomProgressBar.getMax(), newValue));
            bottomProgressBar.setValue(newValue);
            // The settle window is opened before seeking, so the value set just above is not
            // overwritten by the next player update.
            beginUiSeekSettleWindow();
            playerService.seekTo(newValue);
            event.consume();
        });
    }

    private void setupTransportButtons() {
        // Big Player button toggles the overlay
        bottomOpenBigPlayerButton.setOnAction(event -> {
            // The tooltip always describes what the next click will do.
            if (isBigPlayerVisible) {
                hideBigPlayer();
                bottomOpenBigPlayerButton.setTooltip(new Tooltip("Big Player view"));
            } else {
                showBigPlayer();
                bottomOpenBigPlayerButton.setTooltip(new Tooltip("Close Big Player"));
            }
        });

        bottomPlayPauseButton.setOnAction(event -> {
            Integer id = playerService.getCurrentAudioId();
            String path = playerService.getCurrentAudioPath();
            if (id != null && path != null) {
                playerService.playOrPause(id, path);
            }
        });

        bottomPrevButton.setOnAction(event -> {
            var prev = queueService.previous();
            if (prev != null) {
                playerService.playOrPause(prev.getId(), prev.getPath());
            }
        });

        bottomNextButton.setOnAction(event -> {
            var next = queueService.next();
            if (next != null) {
                playerService.playOrPause(next.getId(), next.getPath());
            }
        });

        bottomQueueButton.setOnAction(event -> toggleQueuePanel());
    }

    private void setupFavouriteButton() {
        // Handle click
        bottomFavoriteButton.setOnAction(event -> onFavoriteClicked());

        // Listen for favorite changes from other components
        FavoriteService.getInstance().addListener(this::onFavoriteStatusChanged);
    }

    private void setupPlayModeButton() {
        // Update icon and tooltip whenever the queue service changes mode
        queueService.addPlayModeListener(mode -> Platform.runLater(() -> updatePlayModeIcon(mode)));

        playModeButton.setOnAction(event -> queueService.cyclePlayMode());

        // Set initial state
        updatePlayModeIcon(queueService.getPlayMode());
    }

    // ── Playback status ───────────────────────────────────────────────────────

    private void onPlaybackStatusChanged(Integer audioId, Mp3Player.Status status) {
        // Status callbacks are posted to the JavaFX thread before any control is touched. Every
        // status change re-reads the current track's favourite state from the database, so the
        // heart follows track switches.
        Platform.runLater(() -> {
            boolean isPlaying = (status == Mp3Player.Status.PLAYING);
            bottomPlayPauseIcon.setIconLiteral(isPlaying ? "fas-pause" : "fas-play");

            // Load the current audio data for favorite button
            loadCurrentAudioForFavourite();

            // Refresh the mini cover when a track starts playing
            if (audioId != null && status == Mp3Player.Status.PLAYING && navigationManager != null) {
                navigationManager.refreshMiniCoverForCurrentTrack();
            }
        });
    }

    private void loadCurrentAudioForFavourite() {
        Integer id = playerService.getCurrentAudioId();
        // With no current track or no DAO, all three cache fields are cleared. The heart then
        // shows as not favourite, and onFavoriteClicked does nothing because the id is null.
        if (id == null || audioDAO == null) {
            currentFavouriteAudioId = null;
            currentFavouriteAudio = null;
            currentAudioIsFavorite = null;
            updateFavouriteButtonIcon();
            return;
        }
        try {
            Audio audio = audioDAO.findById(id, false);
            currentFavouriteAudioId = id;
            currentFavouriteAudio = audio;
            // Cache the current favourite state
            currentAudioIsFavorite = (audio != null) ? audio.getIsFavorite() : null;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load current audio for favourite state", e);
            // On a query failure the id is kept while the Audio and the flag are cleared, so the
            // heart shows as not favourite.
            currentFavouriteAudioId = id;
            currentFavouriteAudio = null;
            currentAudioIsFavorite = null;
        }
        updateFavouriteButtonIcon();
    }

    private void onFavoriteClicked() {
        if (audioDAO != null && currentFavouriteAudioId != null) {
            try {
                boolean updated = audioDAO.toggleFavorite(currentFavouriteAudioId);
                // Local state flips only when the DAO reports an update and an Audio is cached.
                // The new value negates the cached flag, and unknown (null) counts as false, so
                // null becomes true.
                if (updated && currentFavouriteAudio != null) {
                    boolean wasFavorite = Boolean.TRUE.equals(currentAudioIsFavorite);
                    currentFavouriteAudio.setIsFavorite(!wasFavorite);
                    currentAudioIsFavorite = !wasFavorite;
                    updateFavouriteButtonIcon();
                    // The broadcast lets every view showing this track update its own heart.
                    FavoriteService.getInstance().notifyFavoriteChanged(
                            currentFavouriteAudioId, currentAudioIsFavorite);
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to toggle favourite for audio " + currentFavouriteAudioId, e);
            }
        }
    }

    private void updateFavouriteButtonIcon() {
        // Boolean.TRUE.equals treats null as false without unboxing it.
        String literal = Boolean.TRUE.equals(currentAudioIsFavorite) ? "fas-heart" : "far-heart";
        // The cast expects the button's graphic to be a FontIcon; a button with no graphic is
        // skipped.
        FontIcon icon = (FontIcon) bottomFavoriteButton.getGraphic();
        if (icon != null) {
            icon.setIconLiteral(literal);
        }
    }

    private void onFavoriteStatusChanged(Integer changedAudioId, Boolean isFavorite) {
        Integer currentId = playerService.getCurrentAudioId();
        // Changes for other tracks are ignored. The check uses the player's current id, not the
        // cached one.
        if (currentId == null || !currentId.equals(changedAudioId)) {
            return;
        }
        currentAudioIsFavorite = isFavorite;
        if (currentFavouriteAudio != null) {
            currentFavouriteAudio.setIsFavorite(isFavorite);
        }
        updateFavouriteButtonIcon();
    }

    private void updatePlayModeIcon(QueueService.PlayMode mode) {
        FontIcon icon = (FontIcon) playModeButton.getGraphic();
        // The icon literal and tooltip text come from the PlayMode value itself.
        if (icon != null) icon.setIconLiteral(mode.iconLiteral);
        playModeButton.setTooltip(new Tooltip(mode.label));
    }

    private void setupVolumeControl() {
        // The range is 0 to 125, starting at 100, and values are divided by 100 for the player. So
        // 125 gives 1.25 and 50 gives 0.5.
        volumeSlider = new Slider(0, 125, 100);
        volumeSlider.setOrientation(javafx.geometry.Orientation.VERTICAL);
        volumeSlider.setShowTickLabels(true);
        volumeSlider.setShowTickMarks(true);
        volumeSlider.setMajorTickUnit(25);
        volumeSlider.setBlockIncrement(5);

        Label volumeValueLabel = new Label();
        volumeValueLabel.textProperty().bind(
                Bindings.createStringBinding(
                        () -> String.format("%.0f%%", volumeSlider.getValue()),
                        volumeSlider.valueProperty()
                )
        );

        VBox popupContent = new VBox(10, volumeSlider, volumeValueLabel);
        popupContent.setPadding(new Insets(10));
        popupContent.setStyle("-fx-background-color: #333; -fx-border-radius: 5; -fx-background-radius: 5;");

        ContextMenu volumeMenu = new ContextMenu();
        // The second argument (hideOnClick false) keeps the popup open while the slider is used.
        volumeMenu.getItems().add(new CustomMenuItem(popupContent, false));

        // The popup opens above the volume button.
        volumeButton.setOnAction(event -> volumeMenu.show(volumeButton, javafx.geometry.Side.TOP, 0, 0));

        // Added before the saved volume is loaded, so restoring that value also passes it to
        // setVolume, which sets the player's volume and saves it.
        volumeSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            playerService.setVolume(newVal.doubleValue() / 100.0);
        });

        // Load last volume
        try {
            PlayerStateDAO psDao = DatabaseHelper.getInstance().getPlayerStateDAO();
            PlayerState state = psDao.load();
            // The saved volume is a fraction, scaled back to percent: 0.8 becomes 80. A saved
            // value equal to the current 100 fires no change event, so setVolume is not called for
            // it. On a load failure the slider stays at 100 and setVolume is not called at all.
            volumeSlider.setValue(state.getVolume() * 100);
        } catch (SQLException e) {
            LOGGER.warning("Could not load saved volume, using 100%");
        }
    }

    private void restorePlayerState() {
        try {
            PlayerStateDAO psDao = DatabaseHelper.getInstance().getPlayerStateDAO();
            PlayerState state = psDao.load();
            Integer lastAudioId = state.getIdAudio();
            double lastPosition = state.getPosition();

            if (lastAudioId != null) {
                AudioDAO dao = DatabaseHelper.getInstance().getAudioDAO();
                Audio lastAudio = dao.findById(lastAudioId, false);
                // The track is loaded only if its row still exists and its file is still on disk;
                // otherwise the player stays empty.
                if (lastAudio != null && new File(lastAudio.getPath()).exists()) {
                    // loadTrack is given the saved position along with the id and path.
                    playerService.loadTrack(lastAudioId, lastAudio.getPath(), lastPosition);
                    // loadTrack starts no playback, so no status change loads the favourite state
                    loadCurrentAudioForFavourite();
                    // Update the miniCover on reopen
                    if (navigationManager != null) {
                        navigationManager.refreshMiniCoverForCurrentTrack();
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.warning("Could not restore player state: " + e.getMessage());
        }
    }

    private void initializeBigPlayer() {
        try {
            // Already loaded - just re-add to overlay if it was removed (e.g. contentOverlayPane was cleared)
            if (bigPlayerOverlay != null) {
                if (!contentOverlayPane.getChildren().contains(bigPlayerOverlay)) {
                    contentOverlayPane.getChildren().add(bigPlayerOverlay);
                }
                return;
            }

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/pelterio/soufone_proto/BigPlayerPage.fxml"));
            // The FXML root must be a Region, since it is assigned to this field.
            bigPlayerOverlay = loader.load();

            // Allow the overlay to stretch both width and height
            bigPlayerOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

            // The overlay stays hidden until showBigPlayer makes it visible.
            bigPlayerOverlay.setVisible(false);
            contentOverlayPane.getChildren().add(bigPlayerOverlay);

            bigPlayerController = loader.getController();
            bigPlayerController.setMainController(mainController);
            // The DAO is passed on only when one was injected.
            if (audioDAO != null) bigPlayerController.setAudioDAO(audioDAO);

        } catch (IOException e) {
            // On failure bigPlayerOverlay stays null, so showBigPlayer retries and then falls back
            // to loadPage.
            LOGGER.log(Level.SEVERE, "Error loading big player overlay", e);
        }
    }

    private void initializeQueuePanel() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/pelterio/soufone_proto/QueuePanel.fxml"));
            // Unlike the big player, the queue panel is loaded fresh on every call, and init calls
            // this method once.
            queuePanelOverlay = loader.load();
            queuePanelOverlay.setId("queuePanelOverlay");
            QueueController queueController = loader.getController();
            queueController.setMainController(mainController);

            queuePanelOverlay.setVisible(false);
            // Unmanaged, so contentOverlayPane neither sizes nor centres the panel. Its size and
            // position come only from the resize and setLayoutY calls in this class.
            queuePanelOverlay.setManaged(false);

            // Keep width live
            contentOverlayPane.widthProperty().addListener((obs, o, w) -> {
                // Width changes resize the panel only while it is open. showQueuePanel applies the
                // current width when it opens.
                if (isQueuePanelVisible) queuePanelOverlay.resize(w.doubleValue(), queuePanelHeight);
            });

            // Layout — preserve height when open, hide below when closed
            contentOverlayPane.heightProperty().addListener((obs, o, h) -> {
                double overlayH = h.doubleValue();
                if (isQueuePanelVisible) {
                    // If the overlay shrinks below the panel, the panel shrinks to fit. Example: a
                    // 300 px panel in an overlay reduced to 250 px becomes 250 px tall at layoutY
                    // 0.
                    queuePanelHeight = Math.min(queuePanelHeight, overlayH);
                    queuePanelOverlay.resize(contentOverlayPane.getWidth(), queuePanelHeight);
                    queuePanelOverlay.setLayoutY(overlayH - queuePanelHeight);
                } else {
                    // Keep off-screen until it opens
                    queuePanelOverlay.setLayoutY(overlayH);
                }
            });

            // The panel is added after its listeners are in place. The drag handle comes from the
            // QueueController loaded with it.
            contentOverlayPane.getChildren().add(queuePanelOverlay);

            // Wire drag-to-resize / dismiss once per instance
            setupQueuePanelDrag(queueController.getDragHandle());

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to load queue panel", e);
        }
    }

    /**
     * Observe the width of the bottom controls bar (the HBox containing the
     * progress bar and time labels) and hide non-essential controls when the
     * bar is narrower than {@link #COMPACT_CONTROLS_THRESHOLD}.
     */
    private void setupResponsiveControls() {
        // runLater defers the parent walk until after init has returned.
        Platform.runLater(() -> {
            // Find an HBox or BorderPane ancestor of the progress bar, stopping at the root
            javafx.scene.Parent candidate = bottomProgressBar.getParent();
            // The walk stops at the first HBox or BorderPane, or at the topmost ancestor when
            // neither is found. That node is used as the measured bar if it is a Region.
            while (candidate != null && !(candidate instanceof HBox) && !(candidate instanceof javafx.scene.layout.BorderPane)
                    && candidate.getParent() != null) {
                candidate = candidate.getParent();
            }

            if (candidate instanceof Region controlsBar) {
                // initial state based on current width (may be zero at launch)
                updateControlsForWidth(controlsBar.getWidth());

                controlsBar.widthProperty().addListener((obs, oldW, newW) -> {
                    // Each width change recomputes the visibility of every control below.
                    updateControlsForWidth(newW.doubleValue());
                });
            }
        });
    }

    private void updateControlsForWidth(double width) {
        // Example: a 200 px bar is compact and a 300 px bar is full. The volume button is not
        // touched and stays in both modes.
        boolean full = width >= COMPACT_CONTROLS_THRESHOLD;

        // prev/play/next always stay; the rest hides in compact mode
        setNodeVisibility(bottomOpenBigPlayerButton, full);
        setNodeVisibility(bottomQueueButton, full);

        // show/hide time labels and progress bar as part of the same block
        setNodeVisibility(bottomProgressBar, full);
        setNodeVisibility(bottomCurrentTimeLabel, full);
        setNodeVisibility(bottomTotalTimeLabel, full);

        setNodeVisibility(playModeButton, full);
        setNodeVisibility(bottomFavoriteButton, full);
    }

    private void setNodeVisibility(Node node, boolean visible) {
        // Unmanaged nodes give up their layout space, so the remaining buttons close the gap left
        // by hidden ones.
        node.setVisible(visible);
        // use managed property as well, not just visibility
        node.setManaged(visible);
    }

    private void beginUiSeekSettleWindow() {
        suppressProgressSync = true;
        // Example: a seek at clock time T ms drops player updates until T + 220 ms.
        suppressProgressSyncUntilMs = System.currentTimeMillis() + SEEK_UI_SETTLE_MS;
    }

    private String formatTime(double seconds) {
        // Minutes are not wrapped into hours. Example: 125.7 s gives "2:05", and 3725 s gives
        // "62:05".
        int mins = (int) (seconds / 60);
        int secs = (int) (seconds % 60);
        return String.format("%d:%02d", mins, secs);
    }
}
