package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.managers.NavigationManager;
import pelterio.soufone_proto.managers.PlayerControlsManager;
import pelterio.soufone_proto.services.AudioPlayerService;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the main layout FXML.
 * This is the main shell that wraps all other pages:
 *   - Left: navigation buttons (All Songs, Playlists, Favorites, History, Guide, Settings)
 *   - Center:  dynamic content area (all other FXML drops in here)
 *         - loadPage("SettingsPage.fxml") → loads SettingsPage.fxml
 *   - Bottom: media bar (play/pause, previous, next, queue buttons and progress bar)
 */
@SuppressWarnings("unused")
public class MainLayoutController implements Initializable {
    private static final Logger LOGGER =
            Logger.getLogger(MainLayoutController.class.getName());
    // ── FXML-injected nodes ──────────────────────────────────────────────
    @FXML private SplitPane mainSplitPane;
    @FXML private Label libraryLabel;
    @FXML private Button navToggleButton;
    @FXML private ToggleButton AllSongsButton;
    @FXML private ToggleButton PlaylistsButton;
    @FXML private ToggleButton FavoritesButton;
    @FXML private ToggleButton HistoryButton;
    @FXML private ToggleButton GuideButton;
    @FXML private ToggleButton SettingsButton;
    @FXML private StackPane contentPane;
    @FXML private StackPane contentOverlayPane;
    @FXML private BorderPane mainContainer;

    // ── Bottom media bar ─────────────────────────────────────────────────
    @FXML private ToggleButton bottomOpenBigPlayerButton;
    @FXML private Button bottomPrevButton;
    @FXML private Button bottomPlayPauseButton;
    @FXML private Button bottomNextButton;
    @FXML private Button bottomQueueButton;
    @FXML private Slider bottomProgressBar;
    @FXML private Label bottomCurrentTimeLabel;
    @FXML private Label bottomTotalTimeLabel;
    @FXML private FontIcon bottomPlayPauseIcon;
    public ImageView miniCover;
    public VBox miniCoverContainer;
    public BorderPane navBar;
    public VBox bottomButtonsVBox;
    public VBox topButtonsVBox;
    public VBox navVBox;
    public ScrollPane navScrollPane;
    public Button playModeButton;
    public Button bottomFavoriteButton;
    public Button bottomVolumeButton;

    // ── Managers / Services ──────────────────────────────────────────────
    private final AudioDAO audioDAO;
    private final AudioPlayerService playerService = AudioPlayerService.getInstance();
    private PlayerControlsManager playerControlsManager;
    private NavigationManager navigationManager;

    /**
     * With no no-arg constructor, the FXMLLoader must be given this instance or a controller
     * factory; a plain fx:controller cannot create it.
     */
    public MainLayoutController(AudioDAO audioDAO) {
        this.audioDAO = audioDAO;
    }

    // ── Initialization ───────────────────────────────────────────────────
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 1. Navigation (tabs, hamburger, library label)
        navigationManager = new NavigationManager(
                mainSplitPane, mainContainer, contentPane,
                navVBox, navBar, navScrollPane, topButtonsVBox, bottomButtonsVBox, navToggleButton, libraryLabel,
                AllSongsButton, PlaylistsButton, FavoritesButton, HistoryButton, GuideButton, SettingsButton,
                miniCoverContainer, miniCover, playerService, audioDAO, this
        );
        // Navigation is built first because PlayerControlsManager takes navigationManager as an
        // argument.
        navigationManager.init();

        // 2. Player controls (bottom bar, overlays)
        playerControlsManager = new PlayerControlsManager(
                bottomOpenBigPlayerButton, bottomPrevButton, bottomPlayPauseButton,
                bottomNextButton, bottomQueueButton, bottomProgressBar,
                bottomCurrentTimeLabel, bottomTotalTimeLabel, bottomPlayPauseIcon,
                playModeButton, bottomFavoriteButton, bottomVolumeButton,
                contentPane, contentOverlayPane, miniCoverContainer,
                playerService, audioDAO, this, navigationManager
        );
        // Player controls exist before the first loadPage, so the Big Player check there can run.
        playerControlsManager.init();

        // 3. Install the player service's shutdown hook
        playerService.installShutdownHook();

        // 4. Load default page
        loadPage("AllSongsPage.fxml");
    }

    /**
     * Loads the given FXML file into the content area.
     * "BigPlayerPage.fxml" only clears the content area.
     */
    public void loadPage(String fxmlFile) {
        // playerControlsManager is null-checked because this can be called before initialize has
        // built it.
        try {
            // Hide Big Player first (if it's showing) so the content pane is accessible
            if (playerControlsManager != null && playerControlsManager.isBigPlayerVisible()) {
                playerControlsManager.hideBigPlayer();
            }

            //Clear the content pane
            contentPane.getChildren().clear();

            // "BigPlayerPage.fxml" loads nothing; the content pane is just left empty.
            if (!fxmlFile.equals("BigPlayerPage.fxml")) {
                // Build the full classpath path to the FXML resource
                String fullPath = "/pelterio/soufone_proto/" + fxmlFile;

                // Load the FXML into a Node
                FXMLLoader loader = new FXMLLoader(getClass().getResource(fullPath));
                // The page root must be a Region, or this assignment fails with a
                // ClassCastException.
                Region page = loader.load();

                // The width follows the viewport but never drops below 400. A 320 px viewport
                // gives 400 and a horizontal scroll; a 900 px viewport gives 900.
                page.setMinWidth(400);
                ScrollPane contentScrollPane = getScrollPane();
                page.prefWidthProperty().bind(
                        Bindings.createDoubleBinding(() ->
                                        Math.max(page.getMinWidth(), contentScrollPane.getViewportBounds().getWidth()),
                                contentScrollPane.viewportBoundsProperty(),
                                page.minWidthProperty()
                        )
                );

                // Ensure the loaded page aligns to top-left so switching pages doesn't center/move it
                StackPane.setAlignment(page, Pos.TOP_LEFT);

                // Add the page to the now empty content pane
                contentPane.getChildren().add(page);
            }

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to load page: " + fxmlFile, e);
        }
    }

    private ScrollPane getScrollPane() {
        // Relies on the layout: the split pane's second item must be a StackPane whose first child
        // is the content ScrollPane. Otherwise these casts or get(1) throw.
        ScrollPane contentScrollPane = (ScrollPane) ((StackPane) mainSplitPane.getItems().get(1)).getChildren().getFirst();
        // fitToWidth is off so the width binding in loadPage, not the scroll pane, decides the
        // page width.
        contentScrollPane.setFitToWidth(false);
        return contentScrollPane;
    }

    // ── Delegation methods ───────────────────────────────────────────────
    public void hideBigPlayer() {
        // Unlike closeSearchOverlays, these delegations assume initialize has already run.
        playerControlsManager.hideBigPlayer();
    }

    public void showQueuePanel() { playerControlsManager.showQueuePanel(); }

    public void hideQueuePanel() {
        playerControlsManager.hideQueuePanel();
    }

    public void toggleQueuePanel() {
        playerControlsManager.toggleQueuePanel();
    }

    /**
     * Closes any open search overlays.
     */
    public void closeSearchOverlays() {
        if (playerControlsManager != null) {
            playerControlsManager.closeSearchOverlays();
        }
    }

    /**
     * Closes the group track overlay and shuts down its controller.
     */
    public void closeGroupTrackOverlay() {
        // Only overlays whose userData is a GroupTrackListController are removed, each with its
        // loader stopped first. Other overlay children stay.
        contentOverlayPane.getChildren().removeIf(c -> {
            Object data = c.getUserData();
            if (data instanceof GroupTrackListController ctrl) {
                ctrl.shutdown();
                return true;
            }
            return false;
        });
    }

    /**
     * Forces the mini-cover container hidden. No-op if navigationManager is not yet ready.
     */
    public void setMiniCoverForceHidden(boolean hidden) {
        if (navigationManager != null) {
            navigationManager.setForceHideMiniCover(hidden);
        }
    }

    private boolean isOverlay(AnchorPane overlay) {
        return playerControlsManager != null
                && (overlay.getScene() == null
                || overlay.getScene().getRoot() != overlay);
    }
}
