/*
 * Runs a live search over artists, albums and tracks and shows the mixed results in a ListView
 * drawn by SearchListCell. Typing restarts a debounce timer; when it fires, or the Search button
 * is pressed, triggerSearch cancels any unfinished search and submits a new Task to a single
 * background thread. The Task queries the three DAOs with a contains pattern, and the FX thread
 * puts its results into the list. init must run after FXML injection and before use, because it
 * supplies the DAOs and wires every listener; shutdown stops the worker.
 */
package pelterio.soufone_proto.controllers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.AlbumDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.Audio;

public class SearchController {

    private static final Logger LOGGER = Logger.getLogger(SearchController.class.getName());
    /**
     * Quiet period, in milliseconds, after the last keystroke before a search runs.
     */
    private static final int DEBOUNCE_MS = 280;
    /**
     * Limit applied to each DAO query separately, so one search shows at most 90 rows.
     */
    private static final int MAX_RESULTS_PER_CATEGORY = 30;

    @FXML public VBox pageLayout;
    @FXML public HBox pageHeader;
    @FXML public Button BackToPageButton;
    @FXML public Button SearchButton;
    @FXML public Button ClearSearchButton;
    @FXML public StackPane contentStackPane;
    @FXML public TextField searchField;
    @FXML public ListView<SearchResult> searchResultContainer;

    private AudioDAO audioDAO;
    private ArtistDAO artistDAO;
    private AlbumDAO albumDAO;
    private AlbumAudioDAO albumAudioDAO;
    private ArtistAudioDAO artistAudioDAO;

    private final PauseTransition debounce = new PauseTransition(Duration.millis(DEBOUNCE_MS));
    /**
     * With a single thread, searches run one at a time in submission order. The daemon flag keeps
     * the thread from holding the JVM open at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "search-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Only the most recently submitted search; earlier ones are cancelled through this reference.
     */
    private Task<List<SearchResult>> activeTask;
    // ── Initialization ───────────────────────────────────────────────────────

    public void init(AudioDAO audioDAO,
                     ArtistDAO artistDAO,
                     AlbumDAO albumDAO,
                     AlbumAudioDAO albumAudioDAO,
                     ArtistAudioDAO artistAudioDAO) {
        this.audioDAO = audioDAO;
        this.artistDAO = artistDAO;
        this.albumDAO = albumDAO;
        this.albumAudioDAO = albumAudioDAO;
        this.artistAudioDAO = artistAudioDAO;

        // These run after the DAO fields are assigned, because the cell factory passes the DAOs to
        // every new cell.
        setupListView();
        setupSearchField();
        setupButtons();
    }

    // ── ListView ─────────────────────────────────────────────────────────────

    private void setupListView() {
        searchResultContainer.setCellFactory(lv -> {
            // The cell's constructor never uses its artist and album DAO parameters, so null is
            // passed for both.
            SearchListCell cell = new SearchListCell(audioDAO, null, null, artistAudioDAO, albumAudioDAO);
            // The supplier is evaluated when a cell asks for it, so it reflects the items shown at
            // that moment. It keeps only the tracks, in list order, and these form the playback
            // context.
            cell.setSearchContextSupplier(() -> searchResultContainer.getItems().stream()
                    .filter(r -> r instanceof SearchResult.AudioResult)
                    .map(r -> ((SearchResult.AudioResult) r).audio())
                    .toList());
            return cell;
        });
        searchResultContainer.setItems(FXCollections.observableArrayList());
        searchResultContainer.setPlaceholder(null); // no default JavaFX message
    }

    // ── SearchField ───────────────────────────────────────────────────────────

    private void setupSearchField() {
        // The text is read when the timer fires, so the search uses the latest input.
        debounce.setOnFinished(e -> triggerSearch(searchField.getText()));
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Clearing the field acts at once: it stops any pending timer, cancels the running
            // search and empties the list.
            if (newVal == null || newVal.isBlank()) {
                debounce.stop();
                cancelActiveTask();
                searchResultContainer.getItems().clear();
            } else {
                // Restarting on each change means typing "abc" quickly leads to one search, 280 ms
                // after the last key.
                debounce.playFromStart();
            }
        });
    }

    // ── Buttons ───────────────────────────────────────────────────────────────

    private void setupButtons() {
        // Clearing the field fires the text listener above, which also empties the results.
        ClearSearchButton.setOnAction(e -> searchField.clear());
        SearchButton.setOnAction(e -> {
            // The pending timer is stopped so the same query does not run a second time when it
            // expires.
            debounce.stop();
            triggerSearch(searchField.getText());
        });
    }

    // ── Search engine ─────────────────────────────────────────────────────────

    private void triggerSearch(String rawQuery) {
        // Blank input can reach this method through the Search button.
        if (rawQuery == null || rawQuery.isBlank()) {
            searchResultContainer.getItems().clear();
            return;
        }
        // Trimming keeps surrounding spaces out of the LIKE pattern.
        final String query = rawQuery.trim();

        // The old task is cancelled before the new one replaces it in activeTask, which would
        // otherwise lose its reference.
        cancelActiveTask();

        Task<List<SearchResult>> task = buildSearchTask(query);
        activeTask = task;

        task.setOnSucceeded(e -> {
            // A search that was superseded must not overwrite the newer results.
            if (task.isCancelled()) return;
            Platform.runLater(() -> searchResultContainer.getItems().setAll(task.getValue()));
        });

        // On failure the previous results stay in the list, and the error is only logged.
        task.setOnFailed(e ->
                LOGGER.log(Level.WARNING, "Search task failed", task.getException()));

        executor.submit(task);
    }

    private Task<List<SearchResult>> buildSearchTask(String query) {
        return new Task<>() {
            @Override
            protected List<SearchResult> call() throws SQLException {
                List<SearchResult> results = new ArrayList<>();

                // Contains-match: "abc" becomes "%abc%". Literal \, % and _ are escaped for the
                // DAOs' ESCAPE '\' clause, so "50%" matches only names containing "50%".
                String pattern = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";

                // ── Artists ───────────────────────────────────────────────────
                List<Artist> artists = artistDAO.searchByName(pattern, MAX_RESULTS_PER_CATEGORY);
                // Artists are added first, then albums, then tracks, and the list shows them in
                // that order.
                for (Artist a : artists) {
                    // Returning early ends a cancelled search; a cancelled Task never reaches the
                    // succeeded state, so this partial list is not shown.
                    if (isCancelled()) return results;
                    int count = 0;
                    try {
                        // The count is the size of the artist's full track list, so it costs one
                        // extra query for each artist.
                        count = artistAudioDAO.findAudiosByArtistId(a.getId()).size();
                    } catch (SQLException ignored) {
                        // non-fatal — track count is informational
                        LOGGER.fine("Could not fetch track count for artist " + a.getId());
                    }
                    results.add(new SearchResult.ArtistResult(a, count, query));
                }

                // ── Albums ────────────────────────────────────────────────────
                List<Album> albums = albumDAO.searchByName(pattern, MAX_RESULTS_PER_CATEGORY);
                for (Album al : albums) {
                    if (isCancelled()) return results;
                    int count = 0;
                    try {
                        count = albumAudioDAO.findAudiosByAlbumId(al.getId()).size();
                    } catch (SQLException ignored) {
                        // non-fatal — track count is informational
                        LOGGER.fine("Could not fetch track count for album " + al.getId());
                    }
                    results.add(new SearchResult.AlbumResult(al, count, query));
                }

                // ── Tracks ────────────────────────────────────────────────────
                List<Audio> audios = audioDAO.searchByName(pattern, MAX_RESULTS_PER_CATEGORY);
                for (Audio a : audios) {
                    // Tracks need no extra query, so this loop only checks for cancellation and
                    // wraps each row.
                    if (isCancelled()) return results;
                    results.add(new SearchResult.AudioResult(a, query));
                }

                return results;
            }
        };
    }

    private void cancelActiveTask() {
        // Done tasks are skipped, since cancelling them would have no effect.
        if (activeTask != null && !activeTask.isDone()) {
            // A search still queued behind another is cancelled too, so it never runs.
            // cancel(false) does not interrupt the worker. A running search stops at its next
            // isCancelled check, after any in-flight query.
            activeTask.cancel(false);
        }
    }

    public void shutdown() {
        // shutdownNow interrupts the worker and drops any search still queued behind it.
        executor.shutdownNow();
    }
}
