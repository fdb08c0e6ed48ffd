package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.StackPane;

import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.SourceDirectory;

/**
 * Custom {@link ListCell} for the Maps page.
 * Loads {@code GroupItem.fxml} for each
 * {@link SourceDirectory} row and binds it via {@link GroupItemController}.
 *
 * <p>When an item's expand callback fires, a
 * {@code GroupTrackListPage.fxml} overlay is pushed onto the
 * {@code #contentOverlayPane} {@link StackPane} of the scene.</p>
 */
public class MapsListCell extends ListCell<SourceDirectory> {

    private static final Logger LOGGER = Logger.getLogger(MapsListCell.class.getName());

    private final ArtistAudioDAO artistAudioDAO;
    private final AlbumAudioDAO  albumAudioDAO;
    private final AudioDAO       audioDAO;

    /** Root node of the loaded {@code GroupItem.fxml}. */
    private Node             cellRoot;
    private GroupItemController cellController;

    /**
     * Each cell loads GroupItem.fxml once, here, and keeps reusing that root and controller for
     * whatever item the ListView binds to it later.
     */
    public MapsListCell(ArtistAudioDAO artistAudioDAO,
                       AlbumAudioDAO  albumAudioDAO,
                       AudioDAO       audioDAO) {
        this.artistAudioDAO = artistAudioDAO;
        this.albumAudioDAO  = albumAudioDAO;
        this.audioDAO       = audioDAO;
        loadFxml();
    }

    // ── FXML loading ──────────────────────────────────────────────────────────

    private void loadFxml() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/pelterio/soufone_proto/GroupItem.fxml"));
            // If loading fails, cellRoot stays null, so updateItem shows this cell as blank
            // instead of throwing.
            cellRoot       = loader.load();
            cellController = loader.getController();

            // The callback is wired once per cell. It reads its data from the controller when it
            // fires, so it always uses the item bound at click time.
            wireExpandCallback();

        } catch (IOException e) {
            LOGGER.severe("Failed to load GroupItem.fxml: " + e.getMessage());
        }
    }

    private void wireExpandCallback() {
        cellController.setOnExpandCallback(c -> {
            // Locate the content overlay StackPane from the scene's node tree.
            Node overlayNode = c.getRootContainer().getScene().lookup("#contentOverlayPane");
            // If the scene has no StackPane with that id, the click does nothing.
            if (!(overlayNode instanceof StackPane overlay)) return;

            try {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource(
                                "/pelterio/soufone_proto/GroupTrackListPage.fxml"));
                Node page = loader.load();
                GroupTrackListController ctrl = loader.getController();

                // groupId = null, sourceDirectory = directory path  (folder context)
                ctrl.init(c.getGroupType(),
                          null,
                          c.getDisplayName(),
                          c.getDirectoryPath(),
                          artistAudioDAO, albumAudioDAO, audioDAO);

                // Wire back button → shut down the page controller, then pop overlay
                ctrl.backButton.setOnAction(e -> {
                    // Shutdown runs before the page leaves the overlay, so the controller is
                    // stopped while its page is still attached.
                    ctrl.shutdown();
                    overlay.getChildren().remove(page);
                });

                // Store controller as userData on the overlay page.
                page.setUserData(ctrl);

                // Added last, so the page draws on top of any earlier children of the StackPane.
                overlay.getChildren().add(page);

            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to open GroupTrackListPage", e);
            }
        });
    }

    // ── ListCell overrides ────────────────────────────────────────────────────

    @Override
    protected void updateItem(SourceDirectory item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null || cellRoot == null) {
            setGraphic(null);
            setText(null);
        } else {
            // The shared root is rebound with fresh data on every update, because a reused cell
            // still shows the previous item's values until then.
            cellController.setMapData(item.path(), item.trackCount());
            setGraphic(cellRoot);
            setText(null);
        }
    }
}
