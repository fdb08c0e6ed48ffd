package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.StackPane;

import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Artist;

/**
 * Custom ListCell for the ArtistsPage ListView.
 *
 * <p>Loads {@code GroupItem.fxml} once per cell slot (not once per row) and
 * injects the data via {@code GroupItemController} on every {@code updateItem}
 * call. The expand callback opens {@code GroupTrackListPage.fxml} in the
 * content overlay pane, filtered to this cell's artist.
 *
 * @see GroupItemController
 * @see GroupTrackListController
 */
public class ArtistListCell extends ListCell<Artist> {

    /**
     * Cells load GroupItem.fxml once per cell slot. Each cell holds one node graph and one
     * controller for all the rows it displays.
     */
    private static final Logger LOGGER = Logger.getLogger(ArtistListCell.class.getName());

    // ── DAOs shared by all cells ──────────────────────────────────────────────
    private final ArtistAudioDAO artistAudioDAO;
    private final AlbumAudioDAO albumAudioDAO;
    private final AudioDAO audioDAO;

    // ── FXML cell loaded once per cell slot ───────────────────────────────────
    private Node                cellRoot;
    private GroupItemController cellController;

    public ArtistListCell(ArtistAudioDAO artistAudioDAO, AlbumAudioDAO albumAudioDAO, AudioDAO audioDAO) {
        this.artistAudioDAO  = artistAudioDAO;
        this.albumAudioDAO = albumAudioDAO;
        this.audioDAO = audioDAO;
        // If loading fails, cellRoot stays null and every update renders this cell empty.
        loadFxml();
    }

    // ── FXML loading ──────────────────────────────────────────────────────────

    private void loadFxml() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/GroupItem.fxml"));
            cellRoot = loader.load();
            cellController = loader.getController();
            wireExpandCallback();
        } catch (IOException e) {
            LOGGER.severe("Failed to load GroupItem.fxml: " + e.getMessage());
        }
    }

    /**
     * Wires the expand callback on this cell's {@link GroupItemController}.
     */
    private void wireExpandCallback() {
        cellController.setOnExpandCallback(expandCallback(artistAudioDAO, albumAudioDAO, audioDAO));
    }

    /** The expand callback of an artist or album row: opens its track list in the overlay pane. */
    static Consumer<GroupItemController> expandCallback(ArtistAudioDAO artistAudioDAO,
                                                        AlbumAudioDAO albumAudioDAO, AudioDAO audioDAO) {
        return c -> {
            // Looked up by id in the scene of the expanded item. This assumes the item is attached
            // to a scene when expanded.
            Node overlay = c.getRootContainer().getScene().lookup("#contentOverlayPane");

            // If the id is absent or not a StackPane, expanding does nothing.
            if (!(overlay instanceof StackPane overlayPane)) return;

            try {
                FXMLLoader trackLoader = new FXMLLoader(
                        ArtistListCell.class.getResource("/pelterio/soufone_proto/GroupTrackListPage.fxml"));
                Node                 trackListPage = trackLoader.load();
                GroupTrackListController trackCtrl = trackLoader.getController();

                trackCtrl.init(
                        c.getGroupType(),
                        c.getEntityId(),
                        c.getDisplayName(),
                        null,
                        artistAudioDAO,
                        albumAudioDAO,
                        audioDAO
                );

                // ── Back button: shut down the controller + remove the page ────────
                trackCtrl.backButton.setOnAction(e -> {
                    // Shutdown runs before removal, so the controller is stopped before its page
                    // leaves the overlay.
                    trackCtrl.shutdown();
                    overlayPane.getChildren().remove(trackListPage);
                });

                // Keeps the controller reachable from the page node while it sits in the overlay.
                trackListPage.setUserData(trackCtrl);
                overlayPane.getChildren().add(trackListPage);

            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Failed to open GroupTrackListPage", ex);
            }
        };
    }

    // ── Cell rendering ────────────────────────────────────────────────────────

    @Override
    protected void updateItem(Artist artist, boolean empty) {
        super.updateItem(artist, empty);

        // Reused slots can turn empty, so the graphic must be dropped, not left showing the
        // previous artist.
        if (empty || artist == null || cellRoot == null) {
            setGraphic(null);
            setText(null);
            return;
        }

        // Track count for subtitle
        int trackCount = 0;
        // A DAO query runs on the FX thread at every update. Any exception leaves the count at 0.
        try { trackCount = artistAudioDAO.findAudiosByArtistId(artist.getId()).size(); }
        catch (Exception e) { LOGGER.fine("Could not get track count for artist " + artist.getId()); }

        // The controller is shared by every row this slot shows, so every field must be
        // overwritten on each update.
        cellController.setArtistData(artist, trackCount);

        // Reuse the same root node graph for this cell slot — one node, not one
        // per row.
        setGraphic(cellRoot);
        setText(null);
    }

}
