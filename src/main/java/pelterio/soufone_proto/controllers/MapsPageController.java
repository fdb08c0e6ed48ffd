/*
 * Lists the source directories with a count label. initialize takes the DAOs from the shared
 * DatabaseHelper, binds an observable list to the ListView, installs MapsListCell as the cell
 * factory with those DAOs, and then starts loadDirectories. The query runs on a background daemon
 * thread. Each result is handed back to the FX thread, where it is added, the list is re-sorted by
 * display name and the label is refreshed.
 */
package pelterio.soufone_proto.controllers;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.SourceDirectory;

/**
 * Controller for MapsPage.fxml — the source folders page.
 *
 * <p>Lists each source directory with its track count as an
 * individual row.  Expanding a row opens {@code GroupTrackListPage.fxml}
 * as an overlay.</p>
 *
 * <p>Uses {@link MapsListCell} as the {@link javafx.scene.control.ListCell}
 * factory for custom per-item rendering.</p>
 */
public class MapsPageController {

    private static final Logger LOGGER = Logger.getLogger(MapsPageController.class.getName());

    // ── FXML nodes ────────────────────────────────────────────────────────────

    @FXML private Label               mapsCountLabel;
    @FXML private ListView<SourceDirectory> mapsListView;

    // ── State ─────────────────────────────────────────────────────────────────

    private ObservableList<SourceDirectory> directoryItems;
    /**
     * Starts true, so the first load is ordered A to Z; toggleSort flips it and re-sorts at once.
     */
    private boolean        sortAscending = true;
    private ArtistAudioDAO artistAudioDAO;
    private AlbumAudioDAO  albumAudioDAO;
    private AudioDAO       audioDAO;

    // ── FXML lifecycle ────────────────────────────────────────────────────────

    @FXML
    public void initialize() {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            this.audioDAO       = dbHelper.getAudioDAO();
            this.albumAudioDAO  = dbHelper.getAlbumAudioDAO();
            this.artistAudioDAO = dbHelper.getArtistAudioDAO();

            directoryItems = FXCollections.observableArrayList();
            mapsListView.setItems(directoryItems);

            // All rendering is handled by MapsListCell
            mapsListView.setCellFactory(view ->
                new MapsListCell(artistAudioDAO, albumAudioDAO, audioDAO));

            loadDirectories();

        } catch (SQLException e) {
            // Any SQLException thrown inside the try skips every later setup step, so the list may
            // be left unbound and no load is started.
            LOGGER.log(Level.SEVERE, "Failed to initialise MapsPageController", e);
        }
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private void loadDirectories() {
        // Runs on the caller's thread before the task starts, so rows from an earlier load are
        // dropped first.
        directoryItems.clear();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Runs off the FX thread; an exception thrown here ends call and triggers the
                // setOnFailed handler.
                List<SourceDirectory> dirs = audioDAO.getSourceDirectoriesWithCounts();

                for (SourceDirectory dir : dirs) {
                    // The list backs the ListView, so each change goes through runLater.
                    // Re-sorting after every single add keeps the rows ordered while they arrive.
                    Platform.runLater(() -> {
                        directoryItems.add(dir);
                        applyCurrentSort();
                        updateCountLabel();
                    });
                }

                // Queued after all per-directory updates, so the label is also set when no
                // directories come back, showing "0 source folders".
                Platform.runLater(MapsPageController.this::updateCountLabel);
                return null;
            }
        };

        task.setOnFailed(e ->
            LOGGER.log(Level.WARNING, "Failed to load source directories", task.getException()));

        Thread t = new Thread(task);
        // A daemon thread does not keep the JVM alive if the app exits mid-load.
        t.setDaemon(true);
        t.start();
    }

    // ── Sorting ───────────────────────────────────────────────────────────────

    private void toggleSort() {
        sortAscending = !sortAscending;
        applyCurrentSort();
    }

    private void applyCurrentSort() {
        Comparator<SourceDirectory> byName = Comparator.comparing(
                d -> d.getDisplayName().toLowerCase(),
                Comparator.naturalOrder());
        // Keys are lower-cased, so "alpha" sorts before "Beta" in ascending order; reversed turns
        // this into Z to A.
        if (!sortAscending) byName = byName.reversed();
        FXCollections.sort(directoryItems, byName);
    }

    // ── Labels ────────────────────────────────────────────────────────────────

    private void updateCountLabel() {
        int count = directoryItems.size();
        // A count of 1 gives "1 source folder"; a count of 3 gives "3 source folders".
        mapsCountLabel.setText(count + (count == 1 ? " source folder" : " source folders"));
    }
}
