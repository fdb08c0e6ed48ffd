/*
 * Fills one row of a grouped list (cover, name, track count, expand button) from either playlist
 * data or an artist, album or folder. The playlist path stores id, name and count, calls updateUI
 * and then tries the playlist's own cover bytes; setPlaylistDAO has to come first for a real track
 * count. The artist and album setters fetch their covers through CoverImageCache under
 * type-prefixed keys and crop them to a square, while folder rows always use the default cover.
 * All modes write displayName, which applyHighlight later re-renders with search highlighting. The
 * fallback cover is loaded once into a static field and shared by every row.
 */
package pelterio.soufone_proto.controllers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;
import pelterio.soufone_proto.database.dao.PlaylistDAO;
import pelterio.soufone_proto.database.models.Album;
import pelterio.soufone_proto.database.models.Artist;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.CoverImage;
import pelterio.soufone_proto.database.models.Playlist;
import pelterio.soufone_proto.services.CoverImageCache;

/**
 * Controller for a single group row.
 *
 * Supports four grouping modes:
 *   ARTIST   – cover art, artist name, track count
 *   ALBUM    – cover art, album name,  track count
 *   MAP      – directory name (last path segment), track count, default cover art
 *   PLAYLIST – playlist name, track count, playlist cover or default cover art
 *
 * The expand button invokes the registered expand callback.
 */
public class GroupItemController {

    @FXML private HBox rootContainer;
    @FXML private ImageView coverImage;
    @FXML private TextFlow nameFlow;        // rich text for the display name
    @FXML private Label trackCountLabel;
    @FXML private Button expandButton;

    // ── Playlist fields ───────────────────────────────────────────────────────
    private Integer playlistId;
    private String playlistName;
    private Integer trackCount;
    private PlaylistDAO playlistDAO;
    /**
     * Loaded on first use and shared by every instance; if the resource is missing it stays null
     * and the load is tried again on the next call.
     */
    private static Image defaultCoverImage;

    // ── Shared display name (plain String for highlight rebuilding) ────────────
    private String displayName = "";

    // ── Grouping mode fields ───────────────────────────────────────────────────
    public enum GroupType { ARTIST, ALBUM, MAP, PLAYLIST }

    /**
     * The playlist setters never set this, so it stays null for playlist rows unless a mode setter
     * was also called.
     */
    private GroupType groupType;
    /**
     * Holds an artist id or an album id, depending on groupType; read it together with
     * getGroupType.
     */
    private Integer   entityId;          // artist or album DB id
    private String    directoryPath;     // full path; only used for MAP

    // ── Callback invoked when the expand button is clicked ─────────────────────
    private Consumer<GroupItemController> onExpandCallback;

    @FXML
    private void initialize() {
        // The button may be absent from the loaded layout, so wiring is skipped when injection
        // left it null.
        if (expandButton != null) {
            expandButton.setOnAction(e -> onExpandClicked());
        }
    }

    // =========================================================================
    //  Playlist API
    // =========================================================================

    public void setPlaylistData(Integer id, String name, Integer count) {
        // Takes the count as given, with no DAO lookup, and shows only the default cover.
        this.playlistId = id;
        this.playlistName = name;
        this.trackCount = count;
        updateUI();
    }

    /**
     * Without a prior setPlaylistDAO call the count is 0; with one, the full track list is fetched
     * just to be counted.
     */
    public void setPlaylistData(Playlist playlist) throws SQLException {
        this.playlistId = playlist.getId();
        this.playlistName = playlist.getName();
        if (playlistDAO != null && playlistId != null) {
            this.trackCount = playlistDAO.getPlaylistAudios(playlistId).size();
        } else {
            this.trackCount = 0;
        }
        updateUI();
        loadCoverImage(playlist);
    }

    private void updateUI() {
        // Without an id, nothing is redrawn, so the name and count keep their previous values.
        if (playlistId == null) return;
        displayName = playlistName != null ? playlistName : "Untitled Playlist";
        ScriptFontResolver.getInstance().fill(nameFlow, displayName);
        trackCountLabel.setText("(" + (trackCount != null ? trackCount : 0) + ") tracks");
        // Resets the cover to the default; loadCoverImage, called after this in setPlaylistData,
        // may then replace it.
        setDefaultCoverImage();
    }

    private void loadCoverImage(Playlist playlist) {
        if (playlist.getCoverImage() != null && playlist.getCoverImage().getImageData() != null) {
            try {
                byte[] imageData = playlist.getCoverImage().getImageData();
                if (imageData != null && imageData.length > 0) {
                    // Decoded directly at 40x40, preserving the aspect ratio with smooth scaling,
                    // so large cover blobs are not held at full size.
                    Image image = new Image(new ByteArrayInputStream(imageData), 40, 40, true, true);
                    // Undecodable bytes give an image in its error state, not an exception.
                    if (image.isError()) throw new IllegalArgumentException("Undecodable cover image");
                    coverImage.setImage(image);
                    return;
                }
            } catch (Exception e) {
                // A decode error is only logged; the method goes on to the fallback below.
                System.err.println("Error loading playlist cover image: " + e.getMessage());
            }
        }
        try {
            if (playlistDAO != null && playlistId != null) {
                List<Audio> audios = playlistDAO.getPlaylistAudios(playlistId);
                if (!audios.isEmpty()) {
                    setDefaultCoverImage();
                    return;
                }
            }
        } catch (SQLException e) {
            System.err.println("Error loading playlist audio covers: " + e.getMessage());
        }
        setDefaultCoverImage();
    }

    private void setDefaultCoverImage() {
        if (defaultCoverImage == null) {
            try {
                InputStream defaultImageStream = getClass().getResourceAsStream(
                        "/pelterio/soufone_proto/img/default_cover.png");
                if (defaultImageStream != null) {
                    defaultCoverImage = new Image(defaultImageStream, 40, 40, true, true);
                }
            } catch (Exception e) {
                // createBlankImage tries the same resource again and, failing that, returns an
                // empty 40x40 WritableImage.
                defaultCoverImage = createBlankImage();
            }
        }
        // The viewport is cleared and the ratio restored, so a crop left by an earlier
        // applyCenterCrop on this view does not distort the default image.
        coverImage.setViewport(null);
        coverImage.setPreserveRatio(true);
        coverImage.setImage(defaultCoverImage);
    }

    /** Centre-crop an image to a square using a viewport before it is bound to the ImageView. */
    private void applyCenterCrop(Image img) {
        double w    = img.getWidth();
        double h    = img.getHeight();
        // A 400x300 image gives size 300 and a viewport at (50, 0) that is 300 wide and 300 high.
        double size = Math.min(w, h);
        coverImage.setViewport(new Rectangle2D((w - size) / 2.0, (h - size) / 2.0, size, size));
        // Preserving the ratio is unnecessary because the viewport is already square.
        coverImage.setPreserveRatio(false);
        coverImage.setImage(img);
    }

    /** Load a CoverImage via CoverImageCache (falling back to the default cover). */
    private void loadCoverFromModel(CoverImage cover, String cacheKey) {
        // A null key means the entity has no cover id, so nothing can be cached under it; the
        // default is used.
        if (cover == null || cover.getImageData() == null || cacheKey == null) {
            setDefaultCoverImage(); return;
        }
        // A null result from the cache leads to the default cover.
        Image img = CoverImageCache.getInstance().fromBytes(cacheKey, cover.getImageData());
        if (img != null) {
            applyCenterCrop(img);
        } else {
            setDefaultCoverImage();
        }
    }

    private Image createBlankImage() {
        try {
            InputStream defaultImageStream = getClass().getResourceAsStream(
                    "/pelterio/soufone_proto/img/default_cover.png");
            if (defaultImageStream != null) return new Image(defaultImageStream, 40, 40, true, true);
        } catch (Exception ignored) {}
        return new WritableImage(40, 40);
    }

    @FXML
    private void onExpandClicked() {
        // A row without a registered callback ignores clicks.
        if (onExpandCallback != null) onExpandCallback.accept(this);
    }

    public void setOnExpandCallback(Consumer<GroupItemController> cb) {
        this.onExpandCallback = cb;
    }

    // =========================================================================
    //  Grouping mode API
    // =========================================================================

    /**
     * Rebuild the nameFlow TextFlow with highlight query applied.
     */
    public void applyHighlight(String query) {
        // Rebuilds from displayName rather than from the current TextFlow, replacing the
        // script-font rendering set by the data setters; "audio-title" is the style class it
        // passes to HighlightUtil.
        HighlightUtil.fillWithHighlight(nameFlow, displayName, query, "audio-title");
    }

    public void setArtistData(Artist artist, int trackCount) {
        this.groupType     = GroupType.ARTIST;
        this.entityId      = artist.getId();
        // Null or blank names fall back to "Unknown Artist" so the row never shows an empty label.
        this.displayName   = artist.getName() != null && !artist.getName().isBlank()
                ? artist.getName() : "Unknown Artist";
        ScriptFontResolver.getInstance().fill(nameFlow, displayName);
        this.trackCountLabel.setText("(" + trackCount + ") tracks");
        CoverImage cover = artist.getCoverImage();
        loadCoverFromModel(cover,
                artist.getCoverId() != null ? "artist-cover:" + artist.getCoverId() : null);
    }

    public void setAlbumData(Album album, int trackCount) {
        this.groupType     = GroupType.ALBUM;
        this.entityId      = album.getId();
        this.displayName   = album.getName() != null && !album.getName().isBlank()
                ? album.getName() : "Unknown Album";
        ScriptFontResolver.getInstance().fill(nameFlow, displayName);
        this.trackCountLabel.setText("(" + trackCount + ") tracks");
        CoverImage cover = album.getCoverImage();
        // The "album-cover:" prefix separates these keys from artist-cover keys with the same id.
        loadCoverFromModel(cover,
                album.getCoverId() != null ? "album-cover:" + album.getCoverId() : null);
    }

    /**
     * @param path full directory path; its last path segment is used as the display name.
     */
    public void setMapData(String path, int trackCount) {
        this.groupType     = GroupType.MAP;
        this.directoryPath = path;
        // Display only the last directory segment as the folder name
        int lastSep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        this.displayName = lastSep >= 0 ? path.substring(lastSep + 1) : path;
        ScriptFontResolver.getInstance().fill(nameFlow, displayName);
        this.trackCountLabel.setText("(" + trackCount + ") tracks");
        // Folder rows have no cover data, so they always show the default image.
        setDefaultCoverImage();
    }

    // =========================================================================
    //  Accessors
    // =========================================================================

    public Integer getPlaylistId() { return playlistId; }
    public String getPlaylistName() { return playlistName; }
    public Integer getTrackCount() { return trackCount; }
    public HBox getRootContainer() { return rootContainer; }

    public GroupType getGroupType() { return groupType; }
    public Integer getEntityId() { return entityId; }
    public String getDirectoryPath() { return directoryPath; }
    public String getDisplayName() { return displayName; }

    /**
     * Needs to be called before setPlaylistData(Playlist), which reads this field to count the
     * tracks.
     */
    public void setPlaylistDAO(PlaylistDAO playlistDAO) { this.playlistDAO = playlistDAO; }
}
