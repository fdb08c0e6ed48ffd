/*
 * A ListCell that builds a new FXML graphic for each search result. Tracks load AudioItem.fxml,
 * while artists and albums both load GroupItem.fxml, each with the query passed along for
 * highlighting. Before any new content is shown, the previous graphic is released, and an outgoing
 * track controller gets unbind called on it. The owner sets the playback-context supplier after
 * construction, and it is read again on every update.
 */
package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.AlbumDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;

public class SearchListCell extends ListCell<SearchResult> {

    private static final Logger LOGGER = Logger.getLogger(SearchListCell.class.getName());

    private final AudioDAO audioDAO;
    /**
     * Built once per cell and handed to every artist or album row this cell shows.
     */
    private final Consumer<GroupItemController> expandCallback;
    /**
     * May remain null, and then track rows get no playback index.
     */
    private Supplier<List<Audio>> searchContextSupplier;

    /**
     * Holds the graphic and controller currently shown, so the next update can release them.
     */
    private Node currentGraphic;
    private Object currentController;

    public SearchListCell(AudioDAO audioDAO, ArtistDAO artistDAO, AlbumDAO albumDAO,
                          ArtistAudioDAO artistAudioDAO, AlbumAudioDAO albumAudioDAO) {
        this.audioDAO = audioDAO;
        // The artist and album DAO parameters are not stored or used.
        this.expandCallback = ArtistListCell.expandCallback(artistAudioDAO, albumAudioDAO, audioDAO);
    }

    public void setSearchContextSupplier(Supplier<List<Audio>> supplier) {
        this.searchContextSupplier = supplier;
    }

    @Override
    protected void updateItem(SearchResult item, boolean empty) {
        // ListCell requires super.updateItem first, so the cell's empty and item state are
        // current.
        super.updateItem(item, empty);

        // Cells are reused while scrolling, so the outgoing content is released before any new
        // item is shown, including when the cell becomes empty.
        if (currentGraphic != null) {
            if (currentController instanceof AudioItemController audioCtrl) {
                audioCtrl.unbind();
            }
            currentGraphic = null;
            currentController = null;
        }

        // Empty cells show nothing, neither graphic nor text.
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            return;
        }

        try {
            switch (item) {
                case SearchResult.AudioResult sr -> {
                    // The FXML is loaded again on every update, so each reuse produces a fresh
                    // node and controller.
                    FXMLLoader loader = new FXMLLoader(
                            getClass().getResource("/pelterio/soufone_proto/AudioItem.fxml"));
                    HBox root = loader.load();
                    AudioItemController ctrl = loader.getController();

                    // Playback context: the tracks among the current search results
                    ctrl.setContextProvider(searchContextSupplier);
                    if (searchContextSupplier != null) {
                        List<Audio> list = searchContextSupplier.get();
                        if (list != null) {
                            // indexOf uses Audio equality, so a track that is not in the context
                            // gets -1.
                            ctrl.setContextIndex(list.indexOf(sr.audio()));
                        }
                    }

                    ctrl.setAudio(sr.audio(), audioDAO);
                    ctrl.applyHighlight(sr.query());
                    currentGraphic = root;
                    currentController = ctrl;
                }

                case SearchResult.ArtistResult sr -> {
                    FXMLLoader loader = new FXMLLoader(
                            getClass().getResource("/pelterio/soufone_proto/GroupItem.fxml"));
                    HBox root = loader.load();
                    GroupItemController ctrl = loader.getController();
                    ctrl.setArtistData(sr.artist(), sr.trackCount());
                    // Artist and album rows share the same expand behaviour, built from the cell's
                    // DAOs.
                    ctrl.setOnExpandCallback(expandCallback);
                    ctrl.applyHighlight(sr.query());
                    currentGraphic = root;
                    currentController = ctrl;
                }

                case SearchResult.AlbumResult sr -> {
                    FXMLLoader loader = new FXMLLoader(
                            getClass().getResource("/pelterio/soufone_proto/GroupItem.fxml"));
                    HBox root = loader.load();
                    GroupItemController ctrl = loader.getController();
                    ctrl.setAlbumData(sr.album(), sr.trackCount());
                    ctrl.setOnExpandCallback(expandCallback);
                    ctrl.applyHighlight(sr.query());
                    currentGraphic = root;
                    currentController = ctrl;
                }
            }

            // setText(null) clears any error text left from an earlier failed load in this reused
            // cell.
            setGraphic(currentGraphic);
            setText(null);

        } catch (IOException e) {
            // If a layout fails to load, the cell shows a text message instead of staying blank.
            LOGGER.log(Level.SEVERE, "Failed to load FXML for search result", e);
            setGraphic(null);
            setText("Error loading item");
        }
    }
}
