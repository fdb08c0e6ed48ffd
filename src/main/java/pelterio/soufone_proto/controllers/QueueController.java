package pelterio.soufone_proto.controllers;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;
import pelterio.soufone_proto.config.ThemeConfig;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.QueueService;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the Queue panel.
 *
 * <p>Manages the {@link ListView} backed by {@link QueueService#getQueue()},
 * the common header (drag handle, play-mode button, clear button), and the
 * "Now Playing" title/artist section.  Actual item rendering is delegated to
 * {@link QueueItemController}, which is driven by {@code QueueItem.fxml}.</p>
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Bind {@link #queueListView} to {@link QueueService#getQueue()}.</li>
 *   <li>Update the "Queue (N songs)" heading whenever the queue changes.</li>
 *   <li>Render each row via {@code QueueItem.fxml} / {@link QueueItemController}.</li>
 *   <li>Track the currently-playing index to highlight the active row and
 *       auto-scroll to it when the queue index changes.</li>
 *   <li>Update the common header section ("Now Playing" title + artist)
 *       from {@link AudioPlayerService} observable properties.</li>
 *   <li>Expose {@link #getDragHandle()} so {@link MainLayoutController} can attach
 *       a mouse-drag repositioning handler.</li>
 * </ul>
 *
 * <p>{@link #setMainController(MainLayoutController)} must be called
 * after the FXML loads, so the close button can call {@link MainLayoutController#hideQueuePanel()}.</p>
 *
 * @see QueueService
 * @see QueueItemController
 * @see MainLayoutController
 */
public class QueueController {

    // ── Common header (drag handle + controls) ────────────────────────────────
    @FXML private HBox    dragHandle;
    @FXML private Button  closeQueueButton;
    @FXML private Label   queueCountLabel;

    @FXML private Button    playModeButton;
    @FXML private FontIcon  playModeIcon;

    @FXML private Button  clearQueueButton;

    // ── Now Playing section ───────────────────────────────────────────────────
    @FXML private TextFlow nowPlayingTitleFlow;
    @FXML private TextFlow nowPlayingArtistFlow;
    // ── Queue list ────────────────────────────────────────────────────────────
    @FXML private ListView<Audio> queueListView;
    /**
     * This stays null until setMainController is called, and until then the close button does
     * nothing.
     */
    private MainLayoutController mainController;
    private final QueueService        queueService  = QueueService.getInstance();
    private final AudioPlayerService  playerService = AudioPlayerService.getInstance();

    /** Theme change listener; handles the change on the FX thread. */
    private final Runnable themeListener = () -> Platform.runLater(this::onThemeChanged);

    // ── Public accessors ──────────────────────────────────────────────────────

    public HBox getDragHandle() { return dragHandle; }

    // ── Initialisation ────────────────────────────────────────────────────────

    @FXML
    public void initialize() {
        // ── Bind ListView directly to backing list ───────────────────────
        queueListView.setItems(queueService.getQueue());

        // ── Heading reflects live queue size ─────────────────────────────
        queueService.getQueue().addListener((javafx.collections.ListChangeListener<Audio>) change -> {
            // The heading follows each change of the queue; refreshHeader sets it at the start.
            int count = queueService.getQueue().size();
            // 1 gives "Queue (1 song)", and any other count, including 0, gives "songs".
            queueCountLabel.setText("Queue (" + count + " song" + (count != 1 ? "s" : "") + ")");
        });

        // ── Render each row with the QueueItem.fxml-backed cell ──────────
        queueListView.setCellFactory(lv -> new QueueCellFxml());

        // ── Common header: reactive title + artist updates ────────────────
        playerService.currentAudioNameProperty().addListener((obs, old, name) -> {
            // Posted to the FX thread so the TextFlow is only touched there, whichever thread sets
            // the property.
            Platform.runLater(() -> {
                // A null or blank name shows "Nothing playing", the same rule refreshHeader
                // applies.
                final String display = (name != null && !name.isBlank()) ? name : "Nothing playing";
                ScriptFontResolver.getInstance().fill(nowPlayingTitleFlow, display);
            });
        });

        playerService.currentAudioArtistProperty().addListener((obs, old, artist) -> {
            Platform.runLater(() -> {
                // A null or blank artist leaves the artist line empty.
                final String display = (artist != null && !artist.isBlank()) ? artist : "";
                ScriptFontResolver.getInstance().fill(nowPlayingArtistFlow, display);
            });
        });

        // ── Refresh rows when the player status changes ──────────────────
        playerService.addStatusListener((audioId, status) ->
                Platform.runLater(() -> queueListView.refresh()));

        // ── Close button: ask MainLayout to hide this panel ──────────────
        closeQueueButton.setOnAction(e -> {
            if (mainController != null) mainController.hideQueuePanel();
        });



        // ── Play mode toggle ──────────────────────────────────────────────
        playModeButton.setOnAction(e -> queueService.cyclePlayMode());

        // ── Clear queue ───────────────────────────────────────────────────
        clearQueueButton.setOnAction(e -> queueService.clear());

        // ── React to play mode changes ────────────────────────────────────
        queueService.addPlayModeListener(mode ->
                Platform.runLater(() -> applyPlayModeIcon(mode)));

        // ── Scroll to the active item whenever the queue index changes ────
        queueService.addCurrentIndexListener(idx ->
                Platform.runLater(() -> {
                    // Scroll first, then refresh, so every visible row recomputes isCurrent
                    // against the new index.
                    scrollToCurrentItem(idx);
                    queueListView.refresh(); // update is-current highlight in all visible cells
                }));

        // ── Populate from any state already present at startup ────────────
        refreshHeader();
        // The listeners fire only on later changes, so the header and icon are filled from the
        // current state once here.
        applyPlayModeIcon(queueService.getPlayMode());

        // ── React to theme changes ────────────────────────────────────────
        ThemeConfig.getInstance().addThemeChangeListener(themeListener);
    }

    /**
     * Gives this controller a reference to call {@link MainLayoutController#hideQueuePanel()}.
     */
    public void setMainController(MainLayoutController mainController) {
        this.mainController = mainController;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Updates the common header from current {@link AudioPlayerService} state.
     */
    private void refreshHeader() {
        // This repeats the fallbacks from the property listeners, and the two must stay in step.
        String  name   = playerService.currentAudioNameProperty().get();
        String  artist = playerService.currentAudioArtistProperty().get();

        ScriptFontResolver fontResolver = ScriptFontResolver.getInstance();

        String  display = (name   != null && !name.isBlank())   ? name   : "Nothing playing";
        String  artDisp = (artist != null && !artist.isBlank())  ? artist : "";

        fontResolver.fill(nowPlayingTitleFlow,  display);
        fontResolver.fill(nowPlayingArtistFlow, artDisp);
        int count = queueService.getQueue().size();
        queueCountLabel.setText("Queue (" + count + " song" + (count != 1 ? "s" : "") + ")");

        // Scroll ListView to the currently-playing item on (re)initialisation
        scrollToCurrentItem(queueService.getCurrentIndex());
    }

    /**
     * Scrolls the ListView so that {@code index} is visible, if it is in range.
     */
    private void scrollToCurrentItem(int index) {
        // Out-of-range indexes are ignored, e.g. a negative index, or 5 with a 5-item queue.
        if (index >= 0 && index < queueListView.getItems().size()) {
            queueListView.scrollTo(index);
        }
    }

    /** Reacts to theme switches while the panel is showing. */
    private void onThemeChanged() {
        // Replacing the cell factory discards the old cells, so new ones load QueueItem.fxml fresh
        // under the new theme.
        ThemeConfig.getInstance().syncSceneStylesheets(queueListView.getScene());
        queueListView.setCellFactory(lv -> new QueueCellFxml());
        refreshHeader();
    }

    /**
     * Updates the play-mode button icon and tooltip to reflect the active mode.
     *
     * @param mode the mode to apply
     */
    private void applyPlayModeIcon(QueueService.PlayMode mode) {
        playModeIcon.setIconLiteral(mode.iconLiteral);
        playModeButton.setTooltip(new Tooltip(mode.label));
    }

    // ── Inner cell ────────────────────────────────────────────────────────────

    /**
     * {@link ListCell} for the queue {@link ListView} that loads
     * {@link QueueItemController}/{@code QueueItem.fxml} as its content.
     */
    private class QueueCellFxml extends ListCell<Audio> {

        private final HBox         cellContent;
        private final QueueItemController controller;

        /**
         * Each cell loads its own QueueItem.fxml once and reuses it for every item it shows. A
         * load failure escapes the cell factory as an unchecked exception.
         */
        QueueCellFxml() {
            try {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource("/pelterio/soufone_proto/QueueItem.fxml"));
                cellContent = loader.load();
                controller  = loader.getController();
            } catch (IOException ex) {
                throw new RuntimeException("Failed to load QueueItem.fxml", ex);
            }
        }

        @Override
        protected void updateItem(Audio audio, boolean empty) {
            super.updateItem(audio, empty);

            if (empty || audio == null) {
                setGraphic(null);
                setText(null);
                // USE_COMPUTED_SIZE lets the height follow the content.
                setPrefHeight(Region.USE_COMPUTED_SIZE);
            } else {
                int     idx        = getIndex();
                // isCurrent is computed only when the cell updates, which is why index and status
                // changes call refresh().
                boolean isCurrent  = (idx == queueService.getCurrentIndex());
                controller.updateItem(audio, idx, isCurrent);
                setGraphic(cellContent);
                setText(null);
                setPrefHeight(Region.USE_COMPUTED_SIZE); // use the computed height of the content
            }
        }
    }
}
