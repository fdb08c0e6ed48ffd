package pelterio.soufone_proto.services;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.PlayerStateDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.PlayHistory;
import pelterio.soufone_proto.services.Mp3Player.Status;

/**
 * Singleton holding the one active Mp3Player and the observable track state the UI binds to.
 */
public class AudioPlayerService {

    private static final Logger LOGGER = Logger.getLogger(AudioPlayerService.class.getName());
    private static AudioPlayerService instance;
    private PlayerStateDAO playerStateDAO;
    @SuppressWarnings("unused")
    private boolean isShuttingDown = false;

    private Mp3Player currentPlayer;
    private Integer currentAudioId;
    /**
     * -1 means no seek is pending. Any value of 0 or more is a position in seconds.
     */
    private double pendingSeek = -1;
    private String currentAudioPath; // file path of current track

    private AudioDAO getAudioDAO() {
        try {
            return DatabaseHelper.getInstance().getAudioDAO();
        } catch (SQLException e) {
            LOGGER.severe("Failed to get AudioDAO: " + e.getMessage());
            // Callers treat null as "abort this load".
            return null;
        }
    }
    private final DoubleProperty currentTime = new SimpleDoubleProperty(0);
    private final DoubleProperty totalDuration = new SimpleDoubleProperty(0);
    private final DoubleProperty volume = new SimpleDoubleProperty(1.0); // 0.0 to 1.0
    private final StringProperty currentAudioName = new SimpleStringProperty("");
    private final StringProperty currentAudioArtist = new SimpleStringProperty("");
    private final StringProperty currentAlbumName = new SimpleStringProperty("");
    // Listeners for playback status changes (audioId, status)
    private final List<BiConsumer<Integer, Status>> statusListeners = new CopyOnWriteArrayList<>();

    // Debounced seek: rapid seek requests are coalesced, and only the last one is passed
    // to the player SEEK_DEBOUNCE_MS after it was made.
    private final ScheduledExecutorService seekExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "seek-debounce");
        t.setDaemon(true);
        return t;
    });
    private final AtomicReference<ScheduledFuture<?>> pendingSeekTask = new AtomicReference<>();
    private volatile Double lastRequestedSeekSeconds = null;
    private static final long SEEK_DEBOUNCE_MS = 120;

    private AudioPlayerService() {

    }

    public static synchronized AudioPlayerService getInstance() {
        if (instance == null) {
            instance = new AudioPlayerService();

        }
        return instance;
    }

    /** Add a status listener. Called as (audioId, newStatus). */
    public void addStatusListener(BiConsumer<Integer, Status> listener) {
        statusListeners.add(listener);
    }

    /** Remove a previously added status listener. */
    public void removeStatusListener(BiConsumer<Integer, Status> listener) {
        statusListeners.remove(listener);
    }

    public Integer getCurrentAudioId() {
        return currentAudioId;
    }

    public boolean isPlaying() {
        return currentPlayer != null && currentPlayer.statusProperty().get() == Status.PLAYING;
    }

    // --- Properties for UI binding ---
    public DoubleProperty currentTimeProperty() {
        return currentTime;
    }

    public DoubleProperty totalDurationProperty() {
        return totalDuration;
    }

    public StringProperty currentAudioNameProperty() {
        return currentAudioName;
    }

    public StringProperty currentAudioArtistProperty() {
        return currentAudioArtist;
    }

    public StringProperty currentAlbumNameProperty() {
        return currentAlbumName;
    }

    public String getCurrentAudioPath() {
        return currentAudioPath;
    }

    // --- Playback control ---
    public void playOrPause(Integer audioId, String audioPath) {
        if (audioId == null || audioPath == null) {
            LOGGER.warning("playOrPause called with null id or path");
            return;
        }
        // Same track with a live player just toggles play and pause, and audioPath is ignored.
        if (audioId.equals(currentAudioId) && currentPlayer != null) {
            if (currentPlayer.statusProperty().get() == Status.PLAYING) {
                currentPlayer.pause();
                // The position is saved on pause so it can be restored later.
                saveCurrentPosition();
            } else {
                currentPlayer.play();
            }
            return;
        }

        pendingSeek = -1;
        // The old player is disposed before the lookup, so a failed lookup below leaves nothing
        // loaded.
        disposeCurrentPlayer();

        AudioDAO audioDAO = getAudioDAO();
        if (audioDAO == null) {
            LOGGER.severe("AudioDAO not available");
            return;
        }

        Audio audio;
        try {
            audio = audioDAO.findById(audioId, true);
        } catch (SQLException e) {
            LOGGER.severe("Failed to fetch audio details for id " + audioId + ": " + e.getMessage());
            return;
        }
        if (audio == null) {
            LOGGER.warning("No audio found with id " + audioId);
            return;
        }

        File file = new File(audioPath);
        if (!file.exists()) {
            LOGGER.warning("Audio file not found: " + audioPath);
            return;
        }

        try {
            currentPlayer = new Mp3Player();
            currentPlayer.open(file);

            // Sync the queue service current item
            QueueService.getInstance().setCurrentByAudioId(audioId);

            currentAudioId = audioId;
            currentAudioPath = audioPath;
            currentAudioName.set(audio.getName() != null ? audio.getName() : "Unknown Title");
            currentAudioArtist.set(audio.getArtistNames() != null ? audio.getArtistNames() : "Unknown Artist");
            currentAlbumName.set(audio.getAlbum() != null ? audio.getAlbum().getName() : "");

            // Bind properties for UI auto-update
            currentTime.bind(currentPlayer.currentTimeProperty());
            totalDuration.bind(currentPlayer.totalDurationProperty());
            currentPlayer.volumeProperty().bindBidirectional(volume);

            // Status listener: forward to registered listeners
            currentPlayer.statusProperty().addListener((obs, oldStatus, newStatus) -> {
                // The id is copied now so the deferred listener calls report the track whose
                // status changed. currentAudioId may have moved on by the time the JavaFX thread
                // runs them.
                Integer audioIdSnapshot = currentAudioId;
                LOGGER.info("Player status changed to " + newStatus + " for audioId " + audioIdSnapshot);
                if (audioIdSnapshot != null) {
                    saveCurrentPosition();
                    for (BiConsumer<Integer, Status> l : statusListeners) {
                        // Listeners always run on the JavaFX application thread.
                        Platform.runLater(() -> l.accept(audioIdSnapshot, newStatus));
                    }
                }
            });

            // Set end-of-media handler
            currentPlayer.setOnEndOfMedia(this::followQueueAtEndOfMedia);

            // Track play in history before playback starts
            try {
                // History is recorded before play(). A failure here is logged and does not block
                // playback.
                DatabaseHelper.getInstance().getPlayHistoryDAO().insert(new PlayHistory(audioId));
                PlayHistoryService.getInstance().notifyPlayed(audioId);
            } catch (SQLException e) {
                LOGGER.warning("Failed to record play history for id " + audioId + ": " + e.getMessage());
            }

            // The service-level volume carries over from track to track.
            currentPlayer.setVolume(volume.get());
            currentPlayer.play();

        } catch (Exception e) {
            LOGGER.severe("Failed to create Mp3Player for: " + audioPath + " – " + e.getMessage());
            // Any failure while opening or starting disposes the half-built player, leaving no
            // current track.
            disposeCurrentPlayer();
        }
    }

    /** At a track's end, follows the queue and the play mode. */
    private void followQueueAtEndOfMedia(Mp3Player p) {
        // REPEAT_ONE, or a next track that is this same one, replays this player.
        // Otherwise playOrPause with the next id disposes this player and opens a new one.
        if (QueueService.getInstance().getPlayMode() == QueueService.PlayMode.REPEAT_ONE) {
            p.seek(0);
            p.play();
        } else {
            Audio nextAudio = QueueService.getInstance().next();
            if (nextAudio != null && nextAudio.getId().equals(currentAudioId)) {
                p.seek(0);
                p.play();
            } else if (nextAudio != null) {
                playOrPause(nextAudio.getId(), nextAudio.getPath());
            } else {
                // The end of the queue stops playback and leaves the track loaded.
                p.stop();
            }
        }
    }

    /**
     * Loads a track without starting playback and seeks to seekPosition if it is positive.
     */
    public void loadTrack(Integer audioId, String audioPath, double seekPosition) {
        if (audioId == null || audioPath == null) return;

        disposeCurrentPlayer();

        AudioDAO audioDAO = getAudioDAO();
        if (audioDAO == null) return;

        Audio audio;
        try {
            audio = audioDAO.findById(audioId, true);
        } catch (SQLException e) {
            LOGGER.severe("Failed to fetch audio: " + e.getMessage());
            return;
        }

        File file = new File(audioPath);
        if (!file.exists()) return;

        try {
            currentPlayer = new Mp3Player();
            currentPlayer.open(file);

            currentAudioId = audioId;
            currentAudioPath = audioPath;
            currentAudioName.set(audio.getName() != null ? audio.getName() : "Unknown Title");
            currentAudioArtist.set(audio.getArtistNames() != null ? audio.getArtistNames() : "Unknown Artist");
            currentAlbumName.set(audio.getAlbum() != null ? audio.getAlbum().getName() : "");

            currentTime.bind(currentPlayer.currentTimeProperty());
            totalDuration.bind(currentPlayer.totalDurationProperty());
            currentPlayer.volumeProperty().bindBidirectional(volume);

            currentPlayer.statusProperty().addListener((obs, oldStatus, newStatus) -> {
                // Copied now, as in playOrPause, so the deferred calls report this track's id.
                Integer audioIdSnapshot = currentAudioId;
                LOGGER.info("Player status changed to " + newStatus + " for audioId " + audioIdSnapshot);
                if (audioIdSnapshot != null) {
                    for (BiConsumer<Integer, Status> l : statusListeners) {
                        Platform.runLater(() -> l.accept(audioIdSnapshot, newStatus));
                    }
                }
                // Here the position is saved only on PAUSED or STOPPED, not on every status
                // change.
                if (newStatus == Status.PAUSED || newStatus == Status.STOPPED) {
                    saveCurrentPosition();
                }
            });

            currentPlayer.setOnEndOfMedia(this::followQueueAtEndOfMedia);

            currentPlayer.setVolume(volume.get());

            // Seek to saved position
            if (seekPosition > 0) {
                currentPlayer.seek(seekPosition);
            }
            // Apply any pending seek that was set before the player was ready
            if (pendingSeek >= 0) {
                currentPlayer.seek(pendingSeek);
                pendingSeek = -1;
            }

        } catch (Exception e) {
            LOGGER.severe("Failed to load track: " + e.getMessage());
            disposeCurrentPlayer();
        }
    }



    // Helper method to save position
    private void saveCurrentPosition() {
        if (playerStateDAO == null) {
            // The DAO is looked up lazily on first use and then kept.
            playerStateDAO = DatabaseHelper.getInstance().getPlayerStateDAO();
        }

        if (playerStateDAO != null && currentAudioId != null && currentPlayer != null) {
            try {
                // currentTime is bound to the player, so this is the player's live position.
                playerStateDAO.savePosition(currentAudioId, currentTime.get());
            } catch (SQLException e) {
                LOGGER.warning("Failed to save position: " + e.getMessage());
            }
        }
    }

    /**
     * Without a player, stores the position as a pending seek and updates the time
     * property. Otherwise schedules a real seek SEEK_DEBOUNCE_MS later, coalescing
     * rapid calls into a single seek on the player.
     */
    public void seekTo(double seconds) {
        if (currentPlayer == null) {
            // With no player there is nothing to debounce. The value is kept and also shown in the
            // time property.
            pendingSeek = seconds;
            currentTime.set(seconds);
            return;
        }
        // This is written before scheduling, so whichever task fires reads the newest request.
        lastRequestedSeekSeconds = seconds;
        // The seek belongs to this player; a track loaded before it fires is left where it is.
        Mp3Player seekPlayer = currentPlayer;
        // Cancel previous + schedule new in one atomic swap: the seek thread reads
        // lastRequestedSeekSeconds at fire time, so the final position wins.
        ScheduledFuture<?> old = pendingSeekTask.getAndSet(
            seekExecutor.schedule(() -> {
                Double target = lastRequestedSeekSeconds;
                if (target != null && currentPlayer != null) {
                    // Seeks run on the JavaFX thread. The player is checked again because it may
                    // have been disposed or replaced in the meantime.
                    Platform.runLater(() -> {
                        if (currentPlayer == seekPlayer) {
                            currentPlayer.seek(target);
                        }
                    });
                }
            }, SEEK_DEBOUNCE_MS, TimeUnit.MILLISECONDS));
        // cancel(false) does not interrupt a task already running. At worst one extra seek goes to
        // the same latest target.
        if (old != null) old.cancel(false);
    }

    public void saveVolume(double volume) {
        if (playerStateDAO == null) {
            playerStateDAO = DatabaseHelper.getInstance().getPlayerStateDAO();
        }

        if (playerStateDAO != null) {
            try {
                playerStateDAO.saveVolume(volume);
            } catch (SQLException e) {
                LOGGER.warning("Failed to save volume: " + e.getMessage());
            }
        }
    }
    public void setVolume(double vol) {
        // Clamped to the range 0 to 1, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.
        vol = Math.max(0, Math.min(1, vol));
        volume.set(vol);
        if (currentPlayer != null) {
            currentPlayer.setVolume(vol);
        }
        // Every call writes to the database, including each step of a dragged slider.
        saveVolume(vol);
    }

    public DoubleProperty volumeProperty() {
        return volume;
    }

    public void installShutdownHook() {
        // Runs on its own thread at JVM exit. The position is saved before close, while
        // currentTime is still bound.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            isShuttingDown = true;
            if (currentPlayer != null) {
                saveCurrentPosition();
                currentPlayer.close();
            }
        }));
    }

    // --- Helpers ---
    private void disposeCurrentPlayer() {
        // A seek stored while no player existed is kept for the next loadTrack to apply.
        if (currentPlayer != null) {
            pendingSeek = -1;
            // Notify listeners that the player is stopping for the current track
            Integer stoppedAudioId = currentAudioId;
            if (stoppedAudioId != null) {
                for (BiConsumer<Integer, Status> l : statusListeners) {
                    Platform.runLater(() -> l.accept(stoppedAudioId, Status.STOPPED));
                }
            }
            currentPlayer.close();
            currentPlayer = null;
        }
        currentAudioId = null;
        currentAudioPath = null;
        currentTime.unbind();
        currentTime.set(0);
        totalDuration.unbind();
        totalDuration.set(0);
        currentAudioName.set("");
        currentAudioArtist.set("");
        currentAlbumName.set("");
    }

    public void stop() {
        disposeCurrentPlayer();
    }

    /**
     * Stops and clears the player if its current track was among deletedIds.
     */
    public void stopIfCurrentIdDeleted(Collection<Integer> deletedIds) {
        // Disposes the player only when a track is loaded and its id is in deletedIds.
        if (currentAudioId != null && deletedIds.contains(currentAudioId)) {
            disposeCurrentPlayer();
        }
    }
}
