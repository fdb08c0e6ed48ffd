package pelterio.soufone_proto.controllers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.CoverImageCache;
import pelterio.soufone_proto.services.FavoriteService;
import pelterio.soufone_proto.services.Mp3Player;
import pelterio.soufone_proto.services.QueueService;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for one audio row loaded from AudioItem.fxml. A reused list cell rebinds it to a
 * different Audio through setAudio.
 */
public class AudioItemController {

    public Label durationLabel;
    @FXML private ImageView coverImage;
    @FXML private TextFlow titleFlow;
    @FXML private TextFlow artistFlow;

    @FXML private Button favoriteButton;
    @FXML private Button playButton;

    private Integer audioId;
    private String audioName;
    private String audioArtist;
    private String audioPath;
    private Boolean audioIsFavorite;
    private AudioDAO audioDAO;
    private Audio currentAudio;

    private BiConsumer<Integer, Mp3Player.Status> statusListenerRef;
    private BiConsumer<Integer, Boolean> favoriteListenerRef;
    private static Image defaultCoverImage;
    private Runnable onUnfavorited;

    private AudioPlayerService audioPlayerService;
    private Supplier<List<Audio>> contextSupplier;
    private int contextIndex = -1;

    private FontIcon playIcon;
    private FontIcon favoriteIcon;

    private String displayTitle = "";
    private String displayArtist = "";

    @FXML
    private void initialize() {
        audioPlayerService = AudioPlayerService.getInstance();

        favoriteButton.setOnAction(e -> onFavoriteClicked());
        playButton.setOnAction(e -> onPlayClicked());

        // These guards keep the style classes from being added twice when the FXML already
        // declares them.
        if (!favoriteButton.getStyleClass().contains("action-button")) {
            favoriteButton.getStyleClass().addAll("action-button", "favorite-button");
        }
        if (!playButton.getStyleClass().contains("action-button")) {
            playButton.getStyleClass().addAll("action-button", "play-button");
        }

        playIcon = new FontIcon("fas-play");
        playIcon.setIconSize(20);
        playButton.setGraphic(playIcon);

        favoriteIcon = new FontIcon("far-heart");
        favoriteIcon.setIconSize(20);
        favoriteButton.setGraphic(favoriteIcon);
    }

    void setAudio(Audio audio, AudioDAO dao) {
        // Listeners from the previous audio are removed first. Otherwise each rebind would leave
        // one more registration on the shared services.
        unbind();

        this.currentAudio = audio;
        this.audioDAO = dao;

        this.audioId = audio.getId();
        this.audioPath = audio.getPath();
        this.audioName = audio.getName();
        this.audioArtist = audio.getArtistNames();


        // Missing metadata is shown as "Unknown Title" or "Unknown Artist".
        this.displayTitle = audio.getName() != null ? audio.getName() : "Unknown Title";
        this.displayArtist = audio.getArtistNames() != null ? audio.getArtistNames() : "Unknown Artist";
        ScriptFontResolver resolver = ScriptFontResolver.getInstance();
        resolver.fill(titleFlow, displayTitle);
        resolver.fill(artistFlow, displayArtist);
        // A null duration is shown as "00:00".
        durationLabel.setText(formatDuration(audio.getDuration() != null ? audio.getDuration().intValue() : 0));

        this.audioIsFavorite = audio.getIsFavorite();
        updateFavoriteIcon();
        loadCoverFromMetadataOrDB();

        // The listener is kept in a field so unbind() can remove the exact same instance.
        statusListenerRef = this::syncPlayIcon;
        AudioPlayerService.getInstance().addStatusListener(statusListenerRef);

        // The status listener only fires on later changes, so the initial icon is taken from the
        // player's current state.
        Integer currentId = audioPlayerService.getCurrentAudioId();
        if (currentId != null && currentId.equals(this.audioId)) {
            updatePlayIcon(audioPlayerService.isPlaying());
        } else {
            updatePlayIcon(false);
        }

        // This picks up favorite changes for the same audio id made anywhere else. onUnfavorited
        // runs only when the flag turns false.
        favoriteListenerRef = (changedId, isFav) -> {
            if (audioId != null && audioId.equals(changedId)) {
                audioIsFavorite = isFav;
                updateFavoriteIcon();

                if (!isFav && onUnfavorited != null) {
                    onUnfavorited.run();
                }
            }
        };
        FavoriteService.getInstance().addListener(favoriteListenerRef);
        onUnfavorited = null;
    }

    public void applyHighlight(String query) {
        HighlightUtil.fillWithHighlight(titleFlow, displayTitle, query, "audio-title");
        HighlightUtil.fillWithHighlight(artistFlow, displayArtist, query, "audio-artists");
    }

    public void unbind() {
        if (statusListenerRef != null) {
            AudioPlayerService.getInstance().removeStatusListener(statusListenerRef);
            statusListenerRef = null;
        }
        if (favoriteListenerRef != null) {
            FavoriteService.getInstance().removeListener(favoriteListenerRef);
            favoriteListenerRef = null;
        }
        this.onUnfavorited = null;
        this.currentAudio = null;
    }

    private void loadCoverFromMetadataOrDB() {
        if (currentAudio.getCoverImage() != null) {
            byte[] data = currentAudio.getCoverImage().getImageData();
            if (data != null && data.length > 0) {
                // The cache key is "cover:" plus the cover id, so audios that share a cover share
                // one decoded Image. Empty or undecodable data falls through to the default cover.
                Image img = CoverImageCache.getInstance().fromBytes(
                        "cover:" + currentAudio.getCoverId(), data);
                if (img != null) {
                    applyCenterCrop(img);
                    return;
                }
            }
        }
        setDefaultCoverImage();
    }

    private void setImageFromBytes(byte[] data) {
        try {
            Image img = new Image(new ByteArrayInputStream(data));
            applyCenterCrop(img);
        } catch (Exception e) {
            setDefaultCoverImage();
        }
    }

    /**
     * This crops the image to a centered square. For example, a 300x200 image gives size 200 and a
     * viewport at x=50, y=0. Ratio preservation is off so the square viewport fills the view.
     */
    private void applyCenterCrop(Image img) {
        double w = img.getWidth();
        double h = img.getHeight();
        double size = Math.min(w, h);

        double x = (w - size) / 2;
        double y = (h - size) / 2;

        coverImage.setViewport(new Rectangle2D(x, y, size, size));
        coverImage.setPreserveRatio(false);
        coverImage.setImage(img);
    }

    /**
     * The default image is static, so it loads once and is shared by all rows. If the resource is
     * missing, it stays null and the view shows no image.
     */
    private void setDefaultCoverImage() {
        if (defaultCoverImage == null) {
            try {
                InputStream defaultImageStream = getClass().getResourceAsStream(
                        "/pelterio/soufone_proto/img/default_cover.png");
                if (defaultImageStream != null) {
                    defaultCoverImage = new Image(defaultImageStream, 40, 40, true, true);
                }
            } catch (Exception e) {
                defaultCoverImage = createBlankImage();
            }
        }
        // The viewport is reset so a crop left over from a previous cover does not apply to the
        // default image.
        coverImage.setViewport(null);
        coverImage.setPreserveRatio(true);
        coverImage.setImage(defaultCoverImage);
    }

    private Image createBlankImage() {
        return new Image(Objects.requireNonNull(getClass().getResourceAsStream(
                "/pelterio/soufone_proto/img/default_cover.png")), 40, 40, true, true);
    }

    @FXML
    private void onFavoriteClicked() {
        // Clicks are ignored until setAudio has supplied both a DAO and an id.
        if (audioDAO == null || audioId == null) return;
        try {
            boolean updated = audioDAO.toggleFavorite(audioId);
            // Local state flips only when the DAO reports an update. The change is then broadcast
            // so other rows showing this audio update too; this row's own favourite listener
            // hears it as well and runs onUnfavorited.
            if (updated && currentAudio != null) {
                boolean wasFavorite = currentAudio.getIsFavorite();
                currentAudio.setIsFavorite(!wasFavorite);
                audioIsFavorite = !wasFavorite;
                updateFavoriteIcon();

                FavoriteService.getInstance().notifyFavoriteChanged(audioId, audioIsFavorite);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateFavoriteIcon() {
        if (favoriteIcon != null) {
            favoriteIcon.setIconLiteral(Boolean.TRUE.equals(audioIsFavorite)
                    ? "fas-heart"
                    : "far-heart");
        }
    }

    public void setOnUnfavorited(Runnable onUnfavorited) { this.onUnfavorited = onUnfavorited; }
    public void setContextProvider(Supplier<List<Audio>> supplier) { this.contextSupplier = supplier; }
    public void setContextIndex(int index) { this.contextIndex = index; }

    @FXML
    private void onPlayClicked() {
        if (audioPath == null) return;
        // The queue is replaced with the context list only when a provider and a non-negative
        // index are set. Otherwise only this track is played or paused, and the queue is left
        // unchanged.
        if (contextSupplier != null && contextIndex >= 0) {
            List<Audio> context = contextSupplier.get();
            QueueService.getInstance().loadQueue(context, contextIndex);
        }
        audioPlayerService.playOrPause(audioId, audioPath);
    }

    /**
     * A status for any other audio id resets this row's icon to play.
     */
    private void syncPlayIcon(Integer changedId, Mp3Player.Status status) {
        if (audioId == null) return;
        if (audioId.equals(changedId)) {
            updatePlayIcon(status == Mp3Player.Status.PLAYING);
        } else {
            updatePlayIcon(false);
        }
    }

    private void updatePlayIcon(boolean playing) {
        if (playIcon != null) {
            playIcon.setIconLiteral(playing ? "fas-pause" : "fas-play");
        }
    }

    @FXML
    private void onPlayOptions() {
        System.out.println("Clicked options for audioId: " + audioId);
    }

    /**
     * For example, 125 gives "02:05". Minutes are not split into hours, so 3700 gives "61:40".
     */
    private String formatDuration(int seconds) {
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    public Integer getAudioId() { return audioId; }
    public String getName() { return audioName; }
    public String getAudioArtist() { return audioArtist; }
}
