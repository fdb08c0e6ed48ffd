/*
 * Renders each album row by loading the GroupItem layout once per cell in the constructor and
 * reusing that root node and its controller for every album the cell is later given. On each
 * updateItem, it asks the album-audio DAO for the album's track list, passes the album and the
 * list's size to the row controller, and shows the reused root. The expand action is the shared
 * artist/album callback from ArtistListCell, built from the three DAOs this cell holds.
 */
package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Album;

public class AlbumListCell extends ListCell<Album> {

    private static final Logger LOGGER = Logger.getLogger(AlbumListCell.class.getName());

    private final AlbumAudioDAO  albumAudioDAO;
    private final ArtistAudioDAO artistAudioDAO;
    private final AudioDAO       audioDAO;

    /**
     * Both stay null if loading the layout fails; updateItem then renders the cell as empty
     * instead of touching the controller.
     */
    private Node                cellRoot;
    private GroupItemController cellController;

    /**
     * The parameter order (album DAO first) differs from ArtistListCell's constructor, so callers
     * must match this signature.
     */
    public AlbumListCell(AlbumAudioDAO albumAudioDAO, ArtistAudioDAO artistAudioDAO, AudioDAO audioDAO) {
        this.albumAudioDAO  = albumAudioDAO;
        this.artistAudioDAO = artistAudioDAO;
        this.audioDAO = audioDAO;
        loadFxml();
    }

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
     * Wires the expand callback that opens {@code GroupTrackListPage.fxml}
     * for this cell's album.
     *
     * <p>The overlay StackPane is found by looking up the fx:id
     * {@code contentOverlayPane} in the scene; if it is not a StackPane,
     * nothing is opened.
     */
    private void wireExpandCallback() {
        cellController.setOnExpandCallback(ArtistListCell.expandCallback(artistAudioDAO, albumAudioDAO, audioDAO));
    }

    @Override
    protected void updateItem(Album album, boolean empty) {
        super.updateItem(album, empty);
        // The cellRoot check covers a failed layout load, so a broken cell shows blank rather than
        // throwing.
        if (empty || album == null || cellRoot == null) {
            setGraphic(null);
            setText(null);
        } else {
            int trackCount = 0;
            // The count is fetched on every update, on the FX thread; any failure leaves it at 0
            // and is logged only at fine level.
            try { trackCount = albumAudioDAO.findAudiosByAlbumId(album.getId()).size(); }
            catch (Exception e) { LOGGER.fine("Could not get track count for album " + album.getId()); }

            cellController.setAlbumData(album, trackCount);
            setGraphic(cellRoot);
            setText(null);
        }
    }
}
