package pelterio.soufone_proto.controllers;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;
import pelterio.soufone_proto.database.dao.AlbumAudioDAO;
import pelterio.soufone_proto.database.dao.ArtistAudioDAO;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.QueueService;

/**
     * Controller for the group track-list overlay.
     *
     * <p>This controller is shared by all group source types (playlist, album, artist, folder).</p>
     */
    @SuppressWarnings("unused")
    public class GroupTrackListController {
        private static final Logger LOGGER = Logger.getLogger(GroupTrackListController.class.getName());

        @FXML
        public Button backButton;
        @FXML
        private TextFlow headerTextFlow;
        @FXML
        private ToggleButton playAllGroupTracksButton;
        @FXML
        private Label playAllTracksCountLabel;

        @FXML
        private ListView<Audio> groupTrackListContainer;

        private final ScriptFontResolver fontResolver = ScriptFontResolver.getInstance();
        private final ObservableList<Audio> tracks = FXCollections.observableArrayList();

        /**
         * Single-threaded executor for loading audio data asynchronously to avoid blocking the JavaFX application thread (which can cause UI freezes).
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(
                r -> {
                    // Named so the loader shows up by name in thread dumps; daemon so a pending
                    // load never keeps the JVM running on exit. A single thread runs loads one at
                    // a time, in submission order.
                    Thread t = new Thread(r, "group-track-loader");
                    t.setDaemon(true);
                    return t;
                });

        /**
         * Initialises the view for the given group type and scope identifier.
         *
         * @param groupType group type to load
         * @param groupId artist/album id when needed
         * @param displayName human-readable group name shown in the header
         * @param sourceDirectory map source directory when group type is map
         * @param artistAudioDAO artist-audio relation DAO
         * @param albumAudioDAO album-audio relation DAO
         * @param audioDAO audio query DAO
         */
        public void init(GroupItemController.GroupType groupType, Integer groupId, String displayName, String sourceDirectory,
                         ArtistAudioDAO artistAudioDAO, AlbumAudioDAO albumAudioDAO, AudioDAO audioDAO) {
            // A null name falls back to "Tracks"; an empty name passes through and leaves the
            // header blank.
            setHeaderText(displayName != null ? displayName : "Tracks");

            groupTrackListContainer.setItems(tracks);
            // Each cell gets a supplier, not the list, so it reads a copy of the tracks as they
            // are when it asks. A later setAll does not change a copy already taken.
            groupTrackListContainer.setCellFactory(lv ->
                    new AudioListCell(audioDAO, false, () -> List.copyOf(tracks)));

            playAllGroupTracksButton.setOnAction(e -> playAll(audioDAO));

            loadTracks(groupType, groupId, sourceDirectory, audioDAO, artistAudioDAO, albumAudioDAO);
        }

        /**
         * Fills the group title using {@link ScriptFontResolver} so CJK/Hiragana/Katakana
         * segments use the dedicated UI font.
         */
        private void setHeaderText(String displayName) {
            // Empty names clear the header instead of being passed to the resolver.
            if (displayName == null || displayName.isEmpty()) {
                headerTextFlow.getChildren().clear();
                return;
            }

            fontResolver.fill(headerTextFlow, displayName);
        }

        private void loadTracks(GroupItemController.GroupType groupType, Integer groupId, String sourceDirectory,
                                AudioDAO audioDAO, ArtistAudioDAO artistAudioDAO, AlbumAudioDAO albumAudioDAO) {
            Task<List<Audio>> task = new Task<>() {
                @Override
                protected List<Audio> call() throws SQLException {
                    // groupId is read only for ALBUM and ARTIST, and sourceDirectory only for MAP.
                    // PLAYLIST yields an empty list here.
                    return switch (groupType) {
                        case PLAYLIST -> List.of();
                        case ALBUM -> albumAudioDAO.findAudiosByAlbumId(groupId);
                        case ARTIST -> artistAudioDAO.findAudiosByArtistId(groupId);
                        case MAP -> audioDAO.findBySourceDirectory(sourceDirectory, true);
                    };
                }
            };

            // tracks backs the ListView, so it is only changed on the JavaFX thread, never on the
            // loader thread.
            task.setOnSucceeded(ev -> Platform.runLater(() -> {
                tracks.setAll(task.getValue());
                updateCountLabel();
            }));
            // On failure the list keeps its previous contents and the count label is not touched;
            // the error is only logged.
            task.setOnFailed(ev -> LOGGER.log(Level.SEVERE, "Failed to load group tracks", task.getException()));

            // After shutdown() the executor rejects new tasks with RejectedExecutionException, so
            // loads must start before the overlay is closed.
            executor.submit(task);
        }

        /**
         * Example: 12 loaded tracks show as "Play All (12)".
         */
        private void updateCountLabel() {playAllTracksCountLabel.setText("Play All (" + tracks.size() + ")");
        }

        private void playAll(AudioDAO audioDAO) {
            playAllGroupTracksButton.setSelected(false);
            QueueService.getInstance().playAll(List.copyOf(tracks));
        }

        /**
         * Releases resources when the overlay is closed.
         */
        public void shutdown() {executor.shutdownNow();
        }
    }
