package pelterio.soufone_proto.controllers;

import java.sql.SQLException;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.CoverImageCache;
import pelterio.soufone_proto.services.Mp3Player;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the expanded player view. It mirrors the current track from AudioPlayerService.
 */
public class BigPlayerController {

    private static final Logger LOGGER = Logger.getLogger(BigPlayerController.class.getName());

    @FXML private Button minimizeButton;
    @FXML private Button playPauseButton;
    @FXML private FontIcon playPauseIcon;
    @FXML private ImageView bigCover;
    @FXML private TextFlow songTitle;
    @FXML private TextFlow artistName;
    @FXML private TextFlow albumName;
    @FXML private HBox mainContentBox;

    private MainLayoutController mainController;
    private final AudioPlayerService playerService = AudioPlayerService.getInstance();
    private AudioDAO audioDAO;
    // Kept as one instance so the same listener can be removed again in unbind()
    private final BiConsumer<Integer, Mp3Player.Status> statusListener = this::onPlaybackStatusChanged;
    private final ChangeListener<String> trackInfoListener = (obs, oldV, newV) -> updateTrackInfo();

    public void setMainController(MainLayoutController controller) {
        this.mainController = controller;
    }

    public void setAudioDAO(AudioDAO dao) {
        this.audioDAO = dao;
    }

    /**
     * Valid only once setMainController has been called.
     */
    public boolean isValid() {
        return mainController != null;
    }

    @FXML
    public void initialize() {
        // initialize() runs during FXML loading, before setAudioDAO can be called. The DAO is
        // therefore null here, and updateCoverImage falls back to the default cover.
        loadDefaultCover();
        wireButtons();
        hookTrackInfoListeners();
        setupCoverBinding();
        updateTrackInfo();
        updateCoverImage();

        if (playPauseButton != null) {
            playPauseButton.setOnAction(e -> {
                Integer id = playerService.getCurrentAudioId();
                String path = playerService.getCurrentAudioPath();
                if (id != null && path != null) {
                    playerService.playOrPause(id, path);
                }
            });
        }

        playerService.addStatusListener(statusListener);
        updatePlayPauseIcon(playerService.isPlaying());

        // Track info is refreshed again after the current event finishes, once setters called
        // after load have run.
        Platform.runLater(this::updateTrackInfo);
    }

    public void refreshDisplay() {
        // Listens again after unbind() when the overlay was hidden, without adding any listener
        // twice.
        unbind();
        playerService.addStatusListener(statusListener);
        hookTrackInfoListeners();
        updatePlayPauseIcon(playerService.isPlaying());
        Platform.runLater(() -> {
            updateTrackInfo();
            updateCoverImage();
        });
    }

    private void wireButtons() {
        // Without a main controller, minimizing hides the whole window instead.
        minimizeButton.setOnAction(e -> {
            if (mainController != null) {
                mainController.hideBigPlayer();
            } else if (minimizeButton.getScene() != null) {
                minimizeButton.getScene().getWindow().hide();
            }
        });
    }

    private void loadCurrentAudio() {
        Integer id = playerService.getCurrentAudioId();
        if (id == null || audioDAO == null) return;
        try {
            audioDAO.findById(id, false);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load current audio for favorite state", e);
        }
    }

    private void hookTrackInfoListeners() {
        playerService.currentAudioNameProperty().addListener(trackInfoListener);
        playerService.currentAudioArtistProperty().addListener(trackInfoListener);
        playerService.currentAlbumNameProperty().addListener(trackInfoListener);
    }

    /**
     * Placeholder values from the service count as blank. The title falls back to "No Song
     * Selected", and artist and album become empty.
     */
    private void updateTrackInfo() {
        loadCurrentAudio();
        String name = playerService.currentAudioNameProperty().get();
        String artist = playerService.currentAudioArtistProperty().get();
        String album = playerService.currentAlbumNameProperty().get();

        String titleText = (name == null || name.isBlank() || "Unknown Title".equals(name)) ? "No Song Selected" : name;
        String artistText = (artist == null || artist.isBlank() || "Unknown Artist".equals(artist)) ? "" : artist;
        String albumText = (album == null || album.isBlank() || "Unknown Album".equals(album)) ? "" : album;

        ScriptFontResolver resolver = ScriptFontResolver.getInstance();
        resolver.fill(songTitle, titleText);
        resolver.fill(artistName, artistText);
        resolver.fill(albumName, albumText);
    }

    private void loadDefaultCover() {
        try {
            Image cover = new Image(
                    Objects.requireNonNull(
                            getClass().getResourceAsStream("/pelterio/soufone_proto/img/default_cover.png")
                    )
            );
            applyCenterCropToBigCover(cover);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not load default cover for big player", e);
        }
    }

    /**
     * The cover is sized to 48% of the content box's width and 88% of its height, capped at 450.
     * For example, 800x400 gives min(384, 352) = 352. Height follows width, so the view is always
     * square.
     */
    private void setupCoverBinding() {
        bigCover.fitWidthProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double w = mainContentBox.getWidth() * 0.48;
                            double h = mainContentBox.getHeight() * 0.88;
                            return Math.min(450, Math.min(w, h));
                        },
                        mainContentBox.widthProperty(),
                        mainContentBox.heightProperty()
                )
        );
        bigCover.fitHeightProperty().bind(bigCover.fitWidthProperty());
    }

    private void updateCoverImage() {
        Integer currentId = playerService.getCurrentAudioId();
        if (currentId == null || audioDAO == null) {
            loadDefaultCover();
            return;
        }
        try {
            Audio audio = audioDAO.findById(currentId, true);
            if (audio != null && audio.getCoverImage() != null && audio.getCoverImage().getImageData() != null) {
                byte[] data = audio.getCoverImage().getImageData();
                // This key uses the audio id, so it differs from the row cache key built from the
                // cover id.
                Image cover = CoverImageCache.getInstance()
                        .fromBytes("audio-cover:" + currentId, data);
                if (cover != null) {
                    applyCenterCropToBigCover(cover);
                    return;
                }
            }
            loadDefaultCover();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load cover for audio " + currentId, e);
            loadDefaultCover();
        }
    }

    /**
     * Status callbacks may arrive off the FX thread, so UI updates go through runLater. The cover
     * is reloaded only on PLAYING, meaning a track start or resume.
     */
    private void onPlaybackStatusChanged(Integer audioId, Mp3Player.Status status) {
        Platform.runLater(() -> {
            updatePlayPauseIcon(status == Mp3Player.Status.PLAYING);
            if (status == Mp3Player.Status.PLAYING && audioId != null) {
                updateCoverImage();
            }
        });
    }

    private void updatePlayPauseIcon(boolean playing) {
        if (playPauseIcon != null) {
            playPauseIcon.setIconLiteral(playing ? "fas-pause" : "fas-play");
        }
    }

    /**
     * Call this when the view is discarded. Otherwise the player singleton keeps referencing this
     * controller.
     */
    public void unbind() {
        playerService.removeStatusListener(statusListener);
        playerService.currentAudioNameProperty().removeListener(trackInfoListener);
        playerService.currentAudioArtistProperty().removeListener(trackInfoListener);
        playerService.currentAlbumNameProperty().removeListener(trackInfoListener);
    }

    private void applyCenterCropToBigCover(Image img) {
        if (img == null || bigCover == null) return;

        double w = img.getWidth();
        double h = img.getHeight();
        double size = Math.min(w, h);

        double x = (w - size) / 2;
        double y = (h - size) / 2;

        bigCover.setViewport(new Rectangle2D(x, y, size, size));
        bigCover.setPreserveRatio(false);
        bigCover.setImage(img);
    }

}
