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
import pelterio.soufone_proto.database.dao.ArtistDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Artist;

/**
 * Controller for the artists page. It fills the list view from the database on a background
 * thread.
 */
public class ArtistsPageController {

    private static final Logger LOGGER =
            Logger.getLogger(ArtistsPageController.class.getName());

    @FXML public Label artistCountLabel;

    @FXML public ListView<Artist> artistsListView;

    private ObservableList<Artist> artistItems;
    private boolean sortAscending = true;

    private ArtistDAO artistDAO;
    private ArtistAudioDAO artistAudioDAO;
    private AlbumAudioDAO albumAudioDAO;
    private AudioDAO audioDAO;

    @FXML
    public void initialize() {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            artistDAO = dbHelper.getArtistDAO();
            artistAudioDAO = dbHelper.getArtistAudioDAO();
            albumAudioDAO = dbHelper.getAlbumAudioDAO();
            audioDAO = dbHelper.getAudioDAO();

            artistItems = FXCollections.observableArrayList();
            artistsListView.setItems(artistItems);
            artistsListView.setCellFactory(view ->
                    new ArtistListCell(artistAudioDAO, albumAudioDAO, audioDAO));

            // This runs after the items list and cell factory are set, so loaded artists render
            // through ArtistListCell. If any DAO lookup throws SQLException, nothing is loaded and
            // the error is only logged.
            loadArtists();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to initialise ArtistsPageController", e);
        }
    }

    private void loadArtists() {
        artistItems.clear();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The query runs off the FX thread. Every change to the bound list is posted with
                // Platform.runLater, because the list backs a live view.
                List<Artist> artists = artistDAO.findAllWithCovers();
                for (Artist artist : artists) {
                    Platform.runLater(() -> {
                        artistItems.add(artist);
                        applyCurrentSort();
                        updateCountLabel();
                    });
                }
                // This is queued after all the add tasks, so it runs after them. It also sets the
                // label to "0 artists" when the query returns no rows.
                Platform.runLater(ArtistsPageController.this::updateCountLabel);
                return null;
            }
        };

        task.setOnFailed(event -> LOGGER.log(Level.WARNING,
                "Failed to load artists", task.getException()));

        Thread t = new Thread(task);
        // A daemon thread, so an unfinished load does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private void toggleSort() {
        sortAscending = !sortAscending;
        applyCurrentSort();
    }

    private void applyCurrentSort() {
        // The sort ignores case. A null name sorts as an empty string, so it comes first when
        // ascending and last when descending.
        Comparator<Artist> byName = Comparator.comparing(
                artist -> artist.getName() != null ? artist.getName().toLowerCase() : "",
                Comparator.naturalOrder()
        );
        if (!sortAscending) {
            byName = byName.reversed();
        }
        FXCollections.sort(artistItems, byName);
    }

    private void updateCountLabel() {
        int count = artistItems.size();
        // For example, 1 gives "1 artist", and 0 or 2 gives "0 artists" or "2 artists".
        artistCountLabel.setText(count + (count == 1 ? " artist" : " artists"));
    }
}
