/*
 * Lists every album in a ListView with a count label. initialize builds the DAOs from one
 * DatabaseHelper and installs AlbumListCell rows, then starts a daemon task that reads all albums
 * off the FX thread. Each album is posted to the FX thread on its own, where it is added to the
 * backing list, the whole list is re-sorted by name and the label is refreshed. The sort direction
 * flag is shared state read by every re-sort.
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
import pelterio.soufone_proto.database.dao.AlbumDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Album;

public class AlbumsPageController {

    private static final Logger LOGGER = Logger.getLogger(AlbumsPageController.class.getName());

    public Label    albumsCountLabel;
    public ListView<Album> albumsListView;

    /**
     * Only changed on the FX thread, through runLater, even though the loader runs on another
     * thread.
     */
    private ObservableList<Album> albumItems;
    private boolean sortAscending = true;
    private AlbumDAO albumDAO;
    private ArtistAudioDAO artistAudioDAO;
    private AlbumAudioDAO albumAudioDAO;
    private AudioDAO audioDAO;

    @FXML
    public void initialize() {
        try {
            // If this throws, the DAOs and the list stay null and no load is started; the error is
            // only logged.
            DatabaseHelper dbHelper = new DatabaseHelper();
            albumDAO          = dbHelper.getAlbumDAO();
            albumAudioDAO     = dbHelper.getAlbumAudioDAO();
            artistAudioDAO       = dbHelper.getArtistAudioDAO();
            audioDAO       = dbHelper.getAudioDAO();

            // ListView setup
            albumItems = FXCollections.observableArrayList();
            albumsListView.setItems(albumItems);
            albumsListView.setCellFactory(lv -> new AlbumListCell(albumAudioDAO, artistAudioDAO, audioDAO));

            loadAlbums();

        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to initialise AlbumsPageController", e);
        }
    }

    private void loadAlbums() {
        albumItems.clear();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                List<Album> albums = albumDAO.findAllWithCovers();
                for (Album album : albums) {
                    // A full re-sort follows each single add, so for 3 albums the list is sorted 3
                    // times.
                    Platform.runLater(() -> {
                        albumItems.add(album);
                        applyCurrentSort();
                        updateCountLabel();
                    });
                }
                // Sets the label even when there are no albums, giving "0 albums".
                Platform.runLater(() -> updateCountLabel());
                return null;
            }
        };

        // Albums already posted before a failure stay in the list.
        task.setOnFailed(e -> LOGGER.log(Level.WARNING, "Failed to load albums", task.getException()));

        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    private void toggleSort() {
        sortAscending = !sortAscending;
        applyCurrentSort();
    }

    private void applyCurrentSort() {
        // Names are compared lower-cased, and a null name counts as "", so ascending order puts it
        // first: "beta", null, "Alpha" sorts to null, "Alpha", "beta".
        Comparator<Album> byName = Comparator.comparing(
                a -> a.getName() != null ? a.getName().toLowerCase() : "",
                Comparator.naturalOrder());

        if (!sortAscending) byName = byName.reversed();
        FXCollections.sort(albumItems, byName);
    }

    private void updateCountLabel() {
        int count = albumItems.size();
        // A count of 1 gives "1 album"; any other count, 0 included, uses "albums".
        albumsCountLabel.setText(count + (count == 1 ? " album" : " albums"));
    }
}
