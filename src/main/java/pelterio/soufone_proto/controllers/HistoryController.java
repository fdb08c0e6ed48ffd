/*
 * Shows recently played tracks in a list and keeps it current while the page is open. On
 * initialize, a background thread reads up to MAX_HISTORY recent plays, re-fetches each track by
 * id and hands the result to the FX thread, which replaces the list and the Play All count. A
 * listener registered with PlayHistoryService then moves each newly played track to the top. The
 * listener stays registered until shutdown is called.
 */
package pelterio.soufone_proto.controllers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.PlayHistoryDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.PlayHistoryService;
import pelterio.soufone_proto.services.QueueService;

/**
 * Controller for HistoryPage.fxml.
 */
@SuppressWarnings("unused")
public class HistoryController {

    private static final Logger LOGGER = Logger.getLogger(HistoryController.class.getName());

    /**
     * Caps only the initial load; live plays add entries at the top without trimming, so the list
     * can pass this size while the page stays open.
     */
    private static final int MAX_HISTORY = 200;

    @FXML private ListView<Audio>  songsListContainer;
    @FXML private ToggleButton     PlayAllButton;
    @FXML private Label            playAllCountLabel;

    /**
     * Backs the ListView, the Play All action and each cell's snapshot supplier; it is only
     * changed on the FX thread.
     */
    private final ObservableList<Audio> items = FXCollections.observableArrayList();

    private DatabaseHelper dbHelper;
    private PlayHistoryDAO playHistoryDAO;
    private AudioDAO       audioDAO;

    /** Kept so we can unregister on shutdown. */
    private Consumer<Integer> historyListener;

    @FXML
    public void initialize() {
        // If any DAO fails to build, the method returns before any setup, so the page stays empty
        // and shutdown has nothing to remove.
        try {
            dbHelper        = new DatabaseHelper();
            playHistoryDAO  = new PlayHistoryDAO(dbHelper.getConnection());
            audioDAO        = dbHelper.getAudioDAO();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to initialise DAOs", e);
            return;
        }

        setupListView();
        setupButtons();
        loadHistory();
        registerLiveListener();
    }

    /** Unregisters the live history listener. */
    public void shutdown() {
        if (historyListener != null) {
            PlayHistoryService.getInstance().removeListener(historyListener);
            historyListener = null;
        }
    }

    // ------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------

    private void setupListView() {
        songsListContainer.setItems(items);

        // Each cell gets a supplier returning a copy of items taken when it is called, so it sees
        // the order at that moment; any exception while building a cell is rethrown unchecked
        // because the factory lambda cannot throw checked ones.
        songsListContainer.setCellFactory(lv -> {
            try {
                return new AudioListCell(
                        audioDAO,
                        false,
                        () -> List.copyOf(items)
                );
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void setupButtons() {
        // The toggle acts as a plain button: it is deselected on both paths so it never stays
        // pressed, and an empty list queues nothing.
        PlayAllButton.setOnAction(e -> {
            if (items.isEmpty()) {
                PlayAllButton.setSelected(false);
                return;
            }
            QueueService.getInstance().playAll(List.copyOf(items));
            PlayAllButton.setSelected(false);
        });
    }

    // ------------------------------------------------------------------
    // Data loading
    // ------------------------------------------------------------------

    private void loadHistory() {
        // Database reads run off the FX thread; the daemon flag keeps this thread from holding the
        // JVM open.
        Thread t = new Thread(() -> {
            try {
                // 1. Get recent history rows
                List<Audio> rawHistory = playHistoryDAO.findRecentAudios(MAX_HISTORY);

                // 2. Re-fetch each with full metadata
                List<Audio> enriched = new ArrayList<>();
                for (Audio a : rawHistory) {
                    // Ids that no longer resolve come back null and are dropped, so the list can
                    // be shorter than rawHistory.
                    Audio full = audioDAO.findById(a.getId(), true);
                    if (full != null) enriched.add(full);
                }

                // 3. Push to UI on the FX thread
                Platform.runLater(() -> {
                    items.setAll(enriched);
                    updateCountLabel();
                });

            } catch (SQLException e) {
                // On failure the list and count label keep their previous contents.
                LOGGER.log(Level.SEVERE, "Failed to load play history", e);
            }
        }, "history-loader");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------
    // Live updates
    // ------------------------------------------------------------------

    private void registerLiveListener() {
        // Capture the lambda so we can deregister it on shutdown to avoid leaks
        historyListener = audioId -> Platform.runLater(() -> onTrackPlayed(audioId));
        // Plays may be reported off the FX thread, which is why the listener hops through runLater
        // before touching items.
        PlayHistoryService.getInstance().addListener(historyListener);
    }

    /**
     * Runs on the FX thread. Example: items [A, B, C] and C is played, so the list becomes [A, B]
     * at once, then [C, A, B] once the fetch returns.
     */
    private void onTrackPlayed(int audioId) {
        // Remove any existing entry so the track bubbles to the top
        items.removeIf(a -> a.getId() != null && a.getId() == audioId);

        // Each play starts its own fetch thread, so fetches for quick successive plays can finish
        // in any order.
        Thread t = new Thread(() -> {
            try {
                Audio audio = audioDAO.findById(audioId, true);
                if (audio != null) {
                    Platform.runLater(() -> {
                        // The newest play goes to the top. An entry added by an earlier fetch for
                        // the same track goes first, so a quick replay leaves one entry.
                        items.removeIf(a -> a.getId() != null && a.getId() == audioId);
                        items.addFirst(audio);
                        updateCountLabel();
                    });
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Could not fetch audio " + audioId + " for history", e);
            }
        }, "history-fetch");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Skips the update when the label was not injected.
     */
    private void updateCountLabel() {
        if (playAllCountLabel != null)
            playAllCountLabel.setText("Play All (" + items.size() + ")");
    }
}
