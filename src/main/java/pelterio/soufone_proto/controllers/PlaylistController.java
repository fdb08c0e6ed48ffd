package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.PlaylistDAO;
import pelterio.soufone_proto.database.models.Playlist;

public class PlaylistController {

    public VBox pageLayout;
    public HBox pageHeader;
    public Button SearchButton;
    public VBox playlistContent;
    public HBox playlistControlBar;
    public ToggleButton ToggleSortButton;
    public VBox playlistContainer;
    public HBox playlistItem;
    public ToggleButton NewPlaylistButton;
    public VBox headerSection;
    public ScrollPane contentScrollPane;
    public ListView playlistListView;

    private PlaylistDAO playlistDAO;
    private boolean sortAscending = false;

    @FXML
    public void initialize() {
        // Initialize DAO
        DatabaseHelper dbHelper = new DatabaseHelper();
        playlistDAO = dbHelper.getPlaylistDAO();

        System.out.println("PlaylistDAO initialized successfully. Will load playlists...");

        // Set up button actions
        if (NewPlaylistButton != null) {
            NewPlaylistButton.setOnAction(e -> onCreateNewPlaylist());
        }
        if (ToggleSortButton != null) {
            ToggleSortButton.setOnAction(e -> onToggleSort());
        }

        // Load existing playlists from database
        loadPlaylists();
    }

    /**
     * The query runs on the calling thread and the UI changes are posted with runLater. The
     * container is rebuilt as the template row first, then one GroupItem row per playlist.
     */
    private void loadPlaylists() {
        try {
            System.out.println("Loading playlists from database...");

            // Get all playlists from database
            List<Playlist> playlists = playlistDAO.findAll(false);

            System.out.println("Found " + playlists.size() + " playlists");
            for (Playlist p : playlists) {
                System.out.println("Playlist: " + p.getId() + " - " + p.getName() + " (Cover ID: " + p.getCoverId() + ")");
            }

            // Use Platform.runLater to ensure UI updates happen on JavaFX thread
            Platform.runLater(() -> {
                // Clear the container first
                playlistContainer.getChildren().clear();

                // Add the template back
                playlistContainer.getChildren().add(playlistItem);

                // Create and add PlaylistItem components for each playlist
                for (Playlist playlist : playlists) {
                    appendPlaylistItem(playlist);
                }

                // Update count label
                updatePlaylistCount(playlists.size());
            });

        } catch (SQLException e) {
            System.err.println("Error loading playlists: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void appendPlaylistItem(Playlist playlist) {
        try {
            // Load GroupItem FXML
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/pelterio/soufone_proto/GroupItem.fxml")
            );

            // This local shadows the playlistItem template field. Each playlist gets a new node,
            // and the template is left unchanged.
            HBox playlistItem = loader.load();
            GroupItemController controller = loader.getController();

            // Set the DAO and bind data to the playlist item
            controller.setPlaylistDAO(playlistDAO);
            controller.setPlaylistData(playlist);

            // Add to the playlist container, with the name kept for sorting
            playlistItem.setUserData(playlist.getName());
            playlistContainer.getChildren().add(playlistItem);

        } catch (IOException | SQLException e) {
            // A failure skips only this playlist's row, and the others are still added.
            System.err.println("Error loading PlaylistItem for \"" + playlist.getName() + "\": " + e.getMessage());
        }
    }

    /**
     * The count label is found by its text. If no Label in the control bar contains "playlists",
     * nothing is updated.
     */
    private void updatePlaylistCount(int count) {
        // Find and update the count label in the control bar
        for (Node node : playlistControlBar.getChildren()) {
            if (node instanceof Label label) {
                if (label.getText().contains("playlists")) {
                    // The new text still contains "playlists", so later calls find the same label
                    // again.
                    label.setText(count + " playlists");
                    break;
                }
            }
        }
    }

    private void onCreateNewPlaylist() {
        NewPlaylistButton.setSelected(false);
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(playlistContainer.getScene().getWindow());
        dialog.setTitle("New Playlist");
        dialog.setHeaderText(null);
        dialog.setContentText("Playlist name:");
        // A cancelled dialog or a blank name adds nothing.
        dialog.showAndWait().map(String::trim).filter(name -> !name.isEmpty()).ifPresent(name -> {
            Playlist playlist = new Playlist();
            playlist.setName(name);
            try {
                playlistDAO.insert(playlist);
                refreshPlaylistList();
            } catch (SQLException e) {
                System.err.println("Error creating playlist \"" + name + "\": " + e.getMessage());
            }
        });
    }

    private void onToggleSort() {
        ToggleSortButton.setSelected(false);
        sortAscending = !sortAscending;
        applyCurrentSort();
    }

    /**
     * Orders the playlist rows by name (kept as each row's user data); the template row stays
     * first. The first press sorts A to Z, and each press after that reverses the direction.
     */
    private void applyCurrentSort() {
        Comparator<Node> byName = Comparator.comparing(row -> String.valueOf(row.getUserData()).toLowerCase());
        if (!sortAscending) {
            byName = byName.reversed();
        }
        List<Node> rows = new ArrayList<>(playlistContainer.getChildren());
        rows.remove(playlistItem);
        rows.sort(byName);
        rows.addFirst(playlistItem);
        playlistContainer.getChildren().setAll(rows);
    }

    /** Clears the container and reloads all playlists from the database. */
    public void refreshPlaylistList() {
        // loadPlaylists clears and re-adds the template again in its own later runLater pass.
        Platform.runLater(() -> {
            playlistContainer.getChildren().clear();
            playlistContainer.getChildren().add(playlistItem); // keep template alive
            loadPlaylists();
        });
    }
}
