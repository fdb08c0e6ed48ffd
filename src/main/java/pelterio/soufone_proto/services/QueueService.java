package pelterio.soufone_proto.services;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.dao.PlayerStateDAO;
import pelterio.soufone_proto.database.dao.QueueItemDAO;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.database.models.PlayerState;

/**
 * Manages the playback queue and play mode (normal / shuffle / repeat-all / repeat-one).
 *
 * <p>The queue is backed by an {@link ObservableList} so views can bind to it directly
 * without manual refresh calls.</p>
 *
 * <p>Queue mutations are dispatched to the JavaFX Application Thread via {@code runFx};
 * database writes run on a single background thread.</p>
 */
public class QueueService {

    private static final Logger LOGGER = Logger.getLogger(QueueService.class.getName());

    /**
     * The field is volatile so the double-checked locking below never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile QueueService instance;
    public static QueueService getInstance() {
        if (instance == null) {
            synchronized (QueueService.class) {
                if (instance == null) instance = new QueueService();
            }
        }
        return instance;
    }
    private QueueService() {}

    /**
     * Play mode cycles in this order: NORMAL → SHUFFLE → REPEAT_ALL → REPEAT_ONE → NORMAL.
     *
     * <p>The dbValue is the integer stored for the mode in the player state.</p>
     *
     * <ul>
     *   <li>NORMAL     – 0 – advance through the queue once then stop</li>
     *   <li>SHUFFLE    – 1 – advance in a pre-built random order</li>
     *   <li>REPEAT_ALL – 2 – restart from the top when the end is reached</li>
     *   <li>REPEAT_ONE – 3 – repeat the current track; next()/previous() step like NORMAL</li>
     * </ul>
     */
    public enum PlayMode {
        NORMAL("bx-poll", "Play in Order", 0),
        SHUFFLE("bx-shuffle", "Shuffle", 1),
        REPEAT_ALL("bx-repeat", "Repeat List", 2),
        REPEAT_ONE("bx-repost", "Repeat Current Song", 3);

        public final String iconLiteral;
        public final String label;
        private final int dbValue;

        PlayMode(String icon, String label, int dbValue) {
            this.iconLiteral = icon;
            this.label = label;
            this.dbValue = dbValue;
        }

        public PlayMode next() {
            PlayMode[] v = values();
            // The cycle follows declaration order, not dbValue. Reordering the constants changes
            // what cyclePlayMode() steps to, but not what is stored.
            return v[(ordinal() + 1) % v.length];
        }

        /** Returns the DB integer value for this mode. Safe against enum reordering. */
        public int toInt() {
            return dbValue;
        }

        /**
         * Deserialises a play mode from its DB integer representation.
         * Returns NORMAL for any unrecognised value rather than throwing, so a
         * corrupt or unknown DB value degrades gracefully instead of crashing restore().
         */
        public static PlayMode fromInt(int value) {
            for (PlayMode m : values()) {
                if (m.dbValue == value) return m;
            }
            LOGGER.warning("Unknown play_mode value " + value + " — defaulting to NORMAL");
            return NORMAL;
        }
    }

    private final ObservableList<Audio> queue = FXCollections.observableArrayList();
    private int currentIndex = -1;
    private PlayMode playMode = PlayMode.NORMAL;

    /** Pre-shuffled index order used in SHUFFLE mode. */
    private List<Integer> shuffleOrder = new ArrayList<>();
    /** Position inside shuffleOrder currently being played. */
    private int shufflePosition = -1;

    private QueueItemDAO   queueItemDAO;
    private PlayerStateDAO playerStateDAO;
    private AudioDAO       audioDAO;

    /** Single-thread executor for all DB writes — keeps them off the FX thread. */
    private final ExecutorService dbWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "QueueService-db-writer");
        t.setDaemon(true);
        return t;
    });

    private final List<Consumer<PlayMode>> playModeListeners = new CopyOnWriteArrayList<>();

    public void addPlayModeListener(Consumer<PlayMode> listener) {
        playModeListeners.add(listener);
    }

    private void notifyPlayModeListeners(PlayMode mode) {
        runFx(() -> { for (var l : playModeListeners) l.accept(mode); });
    }

    private final List<Consumer<Integer>> currentIndexListeners = new CopyOnWriteArrayList<>();

    public void addCurrentIndexListener(Consumer<Integer> listener) {
        currentIndexListeners.add(listener);
    }

    /**
     * Fires all registered currentIndex listeners on the FX thread.
     * Must be called after every mutation of {@link #currentIndex}.
     */
    private void notifyCurrentIndexListeners() {
        int idx = currentIndex; // snapshot so the listeners see the value at call time
        runFx(() -> { for (var l : currentIndexListeners) l.accept(idx); });
    }

    /**
     * Injects DAOs needed for persistence.
     *
     * <p>Call once during session init before any queue mutations occur.
     * Fields are not volatile; concurrent mutation after startup will cause
     * undefined behaviour.</p>
     */
    public void init(QueueItemDAO queueItemDAO, PlayerStateDAO playerStateDAO, AudioDAO audioDAO) {
        this.queueItemDAO   = queueItemDAO;
        this.playerStateDAO = playerStateDAO;
        this.audioDAO       = audioDAO;
    }

    /**
     * Restores the queue, current track, and play mode from the database.
     * Does nothing unless {@link #init(QueueItemDAO, PlayerStateDAO, AudioDAO)} was called.
     */
    public void restore() {
        if (queueItemDAO == null || playerStateDAO == null || audioDAO == null) return;
        // Loading runs on the writer thread, so it waits until every earlier pending write has
        // finished.
        dbWriter.submit(() -> {
            try {
                PlayerState state = playerStateDAO.load();
                PlayMode savedMode = PlayMode.fromInt(state.getPlayMode());

                List<Integer> audioIds = queueItemDAO.getAudioIds();
                List<Audio> audios = new ArrayList<>();
                for (int id : audioIds) {
                    // Ids with no matching audio are dropped, so the indices here refer to the
                    // filtered list, not to the stored queue order.
                    Audio a = audioDAO.findById(id, true);
                    if (a != null) audios.add(a);
                }

                // Find the index of the last-played track
                int startIndex = 0;
                if (state.getIdAudio() != null) {
                    for (int i = 0; i < audios.size(); i++) {
                        if (Objects.equals(audios.get(i).getId(), state.getIdAudio())) {
                            startIndex = i;
                            break;
                        }
                    }
                }

                final int finalIndex = startIndex;
                // This runs on the writer thread, so the queue must be changed through runLater.
                // The restored state is not written back, because it was just read.
                Platform.runLater(() -> {
                    queue.setAll(audios);
                    // Clamp defensively to the bounds of the reloaded list.
                    currentIndex = audios.isEmpty() ? -1 : Math.max(0, Math.min(finalIndex, audios.size() - 1));
                    playMode = savedMode;
                    if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
                    notifyPlayModeListeners(playMode);
                    notifyCurrentIndexListeners();
                });
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to restore queue from DB", e);
            }
        });
    }

    /**
     * Replaces the entire queue with the given list and sets the current position
     * to {@code startIndex}, clamped to the list bounds.
     * All mutations happen on the FX thread.
     */
    public void loadQueue(List<Audio> items, int startIndex) {
        runFx(() -> {
            queue.setAll(items);
            // Example: a startIndex of 7 on three items gives 2, and -4 gives 0.
            currentIndex = items.isEmpty() ? -1
                    : Math.max(0, Math.min(startIndex, items.size() - 1));
            // The shuffle order is rebuilt here and after every other queue mutation, in restore(),
            // when the mode is set or cycled, and when a shuffle cycle ends, so it never holds
            // positions of an older queue.
            if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
            persistQueueAsync();
            notifyCurrentIndexListeners();
        });
    }

    /**
     * Loads the list as the queue from its first track and starts playing that track, as the
     * pages' Play All buttons do. An empty list does nothing, and a first track that is already
     * playing keeps playing.
     */
    public void playAll(List<Audio> items) {
        if (items.isEmpty()) return;
        loadQueue(items, 0);
        Audio first = items.getFirst();
        AudioPlayerService player = AudioPlayerService.getInstance();
        if (!first.getId().equals(player.getCurrentAudioId()) || !player.isPlaying()) {
            player.playOrPause(first.getId(), first.getPath());
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    /** Returns the current audio without advancing. */
    public Audio getCurrentAudio() {
        return (currentIndex >= 0 && currentIndex < queue.size()) ? queue.get(currentIndex) : null;
    }

    /**
     * Advances to the next track according to the current play mode and returns it.
     * Returns null when the end of the queue is reached (NORMAL / REPEAT_ONE).
     * Must be called on the FX thread.
     */
    public Audio next() {
        if (queue.isEmpty()) return null;

        Audio result = switch (playMode) {
            case REPEAT_ALL -> {
                // When nothing is selected (-1), this wraps to 0. From the last index it wraps to
                // 0 as well.
                currentIndex = (currentIndex + 1) % queue.size();
                yield getCurrentAudio();
            }
            case SHUFFLE -> {
                shufflePosition++;
                if (shufflePosition >= shuffleOrder.size()) {
                    // Finished one shuffle cycle — rebuild with no fixed head element and
                    // continue from the top.
                    buildShuffleOrder(-1);
                    shufflePosition = 0;
                }
                currentIndex = shuffleOrder.get(shufflePosition);
                yield getCurrentAudio();
            }
            // At the end of the queue the index stays unchanged and null is returned. Listeners
            // are still notified, with the same index.
            case NORMAL, REPEAT_ONE -> {
                if (currentIndex + 1 < queue.size()) {
                    currentIndex++;
                    yield getCurrentAudio();
                }
                yield null;
            }
        };

        // The saved position is updated only when a track was actually selected.
        if (result != null) persistCurrentAudioAsync(result.getId());
        notifyCurrentIndexListeners();
        return result;
    }

    /**
     * Moves to the previous track according to play mode.
     * Must be called on the FX thread.
     */
    public Audio previous() {
        if (queue.isEmpty()) return null;

        Audio result = switch (playMode) {
            case REPEAT_ALL -> {
                // Example: with five items, index 0 wraps to 4.
                currentIndex = (currentIndex - 1 + queue.size()) % queue.size();
                yield getCurrentAudio();
            }
            case SHUFFLE -> {
                // At the first shuffle position this stays put rather than wrapping.
                shufflePosition = Math.max(0, shufflePosition - 1);
                // shuffleOrder can be empty if SHUFFLE was chosen while the queue was empty. Index
                // 0 is then used directly.
                currentIndex = shuffleOrder.isEmpty() ? 0 : shuffleOrder.get(shufflePosition);
                yield getCurrentAudio();
            }
            case NORMAL, REPEAT_ONE -> {
                // From index 0 or -1 this selects the first track, so previous() never returns
                // null on a non-empty queue.
                currentIndex = Math.max(0, currentIndex - 1);
                yield getCurrentAudio();
            }
        };

        if (result != null) persistCurrentAudioAsync(result.getId());
        notifyCurrentIndexListeners();
        return result;
    }

    // ── Queue mutation ────────────────────────────────────────────────────────

    /** Appends an audio to the end of the queue. */
    public void addToQueue(Audio audio) {
        runFx(() -> {
            queue.add(audio);
            if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
            persistQueueAsync();
        });
    }

    /**
     * Inserts the audio immediately after the current playing track.
     * If nothing is playing, inserts at the start of the queue.
     */
    public void insertNext(Audio audio) {
        runFx(() -> {
            // Math.min keeps the insert position within 0..size even if currentIndex has run past
            // the end.
            int insertAt = (currentIndex < 0) ? 0 : Math.min(currentIndex + 1, queue.size());
            queue.add(insertAt, audio);
            if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
            persistQueueAsync();
        });
    }

    public void removeAt(int index) {
        runFx(() -> {
            // The bounds check runs on the FX thread against the list as it is when the task runs.
            // Out-of-range indices are ignored silently.
            if (index < 0 || index >= queue.size()) return;

            // Remember if we are removing the currently playing track
            boolean wasCurrent = (index == currentIndex);

            queue.remove(index);

            if (index < currentIndex) {
                currentIndex--;
            } else if (index == currentIndex) {
                if (queue.isEmpty()) {
                    // Queue is now empty
                    currentIndex = -1;
                    AudioPlayerService.getInstance().stop();
                } else {
                    // Stay at the same position — the next track slides up into this slot.
                    // Clamp to the new last index if we removed the final element.
                    int newIndex = Math.min(index, queue.size() - 1);
                    Audio nextAudio = queue.get(newIndex);
                    currentIndex = newIndex;
                    AudioPlayerService.getInstance().playOrPause(nextAudio.getId(), nextAudio.getPath());
                }
            }

            if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
            persistQueueAsync();
            notifyCurrentIndexListeners();
        });
    }

    /**
     * Removes every queue entry whose audio id is in {@code ids} in a single pass.
     *
     * <p>If the currently-playing track is present in {@code ids}, playback is stopped and
     * the queue selection is cleared (currentIndex set to -1).</p>
     */
    public void removeByIds(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) return;
        // The ids are copied into a set before the task is handed to the FX thread. This also
        // makes each lookup constant-time.
        Set<Integer> idSet = new HashSet<>(ids);
        runFx(() -> {
            // Build the list of indices to remove first (ascending), then remove from the
            // end toward the start so earlier indices remain valid during the iteration.
            List<Integer> indicesToRemove = new ArrayList<>();
            for (int i = 0; i < queue.size(); i++) {
                Audio a = queue.get(i);
                if (a != null && idSet.contains(a.getId())) {
                    indicesToRemove.add(i);
                }
            }
            // Once the current track is removed, currentIndex becomes -1. Lower indices removed
            // later neither equal nor fall below -1, so they leave it at -1.
            for (int i = indicesToRemove.size() - 1; i >= 0; i--) {
                int idx = indicesToRemove.get(i);
                queue.remove(idx);
                if (idx < currentIndex) {
                    currentIndex--;
                } else if (idx == currentIndex) {
                    AudioPlayerService.getInstance().stop();
                    currentIndex = -1;
                }
            }
            if (queue.isEmpty()) {
                currentIndex = -1;
            } else if (currentIndex >= queue.size()) {
                currentIndex = queue.size() - 1;
            }
            if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
            persistQueueAsync();
            notifyCurrentIndexListeners();
        });
    }

    public void move(int from, int to) {
        // Equal positions return before any FX work, so listeners and the DB are not touched.
        if (from == to) return;
        runFx(() -> {
            if (from < 0 || to < 0 || from >= queue.size() || to >= queue.size()) return;
            Audio item = queue.remove(from);
            queue.add(to, item);
            // update currentIndex to follow the moved track if it was playing
            if (from == currentIndex) {
                currentIndex = to;
            } else if (from < currentIndex && to >= currentIndex) {
                currentIndex--;
            } else if (from > currentIndex && to <= currentIndex) {
                currentIndex++;
            }
            if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
            persistQueueAsync();
            notifyCurrentIndexListeners();
        });
    }

    /**
     * Clears the entire queue, stops playback and clears the saved current track.
     * Runs on the FX thread.
     */
    public void clear() {
        runFx(() -> {
            queue.clear();
            currentIndex = -1;
            AudioPlayerService.getInstance().stop();
            persistQueueAsync();
            // Both writes go through the single writer thread, so the emptied queue is stored
            // before the current audio is cleared.
            clearPlayerStateAsync();
            notifyCurrentIndexListeners();
        });
    }

    // ── Play mode ─────────────────────────────────────────────────────────────

    /**
     * Cycles to the next play mode and persists the change.
     * Returns the new mode for UI updates.
     * Must be called on the FX thread.
     */
    public PlayMode cyclePlayMode() {
        playMode = playMode.next();
        // If nothing is selected (-1), every index is shuffled with no fixed head.
        if (playMode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
        persistPlayModeAsync(playMode);
        notifyPlayModeListeners(playMode);
        return playMode;
    }

    /**
     * Unlike the queue mutations, this runs on the caller's thread instead of being posted to the
     * FX thread.
     */
    public void setPlayMode(PlayMode mode) {
        this.playMode = mode;
        if (mode == PlayMode.SHUFFLE) buildShuffleOrder(currentIndex);
        persistPlayModeAsync(mode);
        notifyPlayModeListeners(mode);
    }

    public PlayMode getPlayMode() { return playMode; }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public ObservableList<Audio> getQueue() { return queue; }
    public int getCurrentIndex() { return currentIndex; }

    /**
     * Moves {@code currentIndex} to the first queue entry whose audio id matches {@code audioId}.
     * No-op if no matching entry is found. Must be called on the FX thread.
     */
    public void setCurrentByAudioId(int audioId) {
        for (int i = 0; i < queue.size(); i++) {
            // Only the first match is used when the same audio appears more than once in the
            // queue.
            if (queue.get(i).getId() == audioId) {
                currentIndex = i;
                persistCurrentAudioAsync(audioId);
                notifyCurrentIndexListeners();
                return;
            }
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void buildShuffleOrder(int fixedFirst) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            if (i != fixedFirst) indices.add(i);
        }
        Collections.shuffle(indices);
        // Example: for four items with fixedFirst 2, the result is 2 followed by 0, 1 and 3 in
        // random order. The track already playing is therefore played first in the shuffle cycle.
        if (fixedFirst >= 0) indices.addFirst(fixedFirst);
        shuffleOrder    = indices;
        shufflePosition = 0;
    }

    private void persistQueueAsync() {
        if (queueItemDAO == null) return;
        // Snapshot audio IDs on the FX thread (must access queue list here)
        List<Integer> audioIds = queue.stream().map(Audio::getId).toList();
        dbWriter.submit(() -> {
            try {
                // Clearing and reinserting happen in one task, so no other queued write can run
                // between them.
                queueItemDAO.clear();
                if (!audioIds.isEmpty()) queueItemDAO.addToBottom(audioIds);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to persist queue", e);
            }
        });
    }

    private void persistPlayModeAsync(PlayMode mode) {
        if (playerStateDAO == null) return;
        dbWriter.submit(() -> {
            try {
                playerStateDAO.savePlayMode(mode);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to persist play mode", e);
            }
        });
    }

    private void persistCurrentAudioAsync(int audioId) {
        if (playerStateDAO == null) return;
        dbWriter.submit(() -> {
            try {
                // Every change of current track resets the saved playback position to the start.
                playerStateDAO.savePosition(audioId, 0.0);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to persist current audio", e);
            }
        });
    }

    private void clearPlayerStateAsync() {
        if (playerStateDAO == null) return;
        dbWriter.submit(() -> {
            try {
                playerStateDAO.clearCurrentAudio();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to clear player state", e);
            }
        });
    }

    private static void runFx(Runnable r) {
        // On the FX thread the change is applied before the method returns. From any other thread
        // it is applied later, so getters read straight after the call may still see the old
        // state.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
