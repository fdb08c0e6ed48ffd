/*
 * Loads audio records from the DAO in pages and fills in each record's relations before passing it
 * on. Each stream method starts its own thread, which pages through all audio or through favorites
 * in batches of STREAM_DB_BATCH. That thread hands items one at a time to onItem, then tells
 * onComplete whether the run ended without cancellation or a database error. searchWithLazyLoading
 * returns one page per call instead, keeping the query and offset in fields so that the next call
 * continues where the last one stopped.
 */
package pelterio.soufone_proto.services;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;

public class AudioLoaderService {

    private final AudioDAO audioDAO;
    /**
     * Each searchWithLazyLoading call with the same query moves this forward, so consecutive calls
     * page forward through the results; a new query starts again from 0.
     */
    private int currentBatchStart = 0;
    private String currentQuery;
    /**
     * Volatile so the stream thread sees a change made on another thread. When true, the loop
     * stops at its next batch or item check and completion is reported as false.
     */
    private volatile boolean streamCancelled = false;
    private volatile boolean favoritesStreamCancelled = false;
    private static final int STREAM_DB_BATCH = 50;

    public AudioLoaderService(DatabaseHelper dbHelper) throws SQLException {
        this.audioDAO = dbHelper.getAudioDAO();
    }

    public void streamAllAudio(Consumer<Audio> onItem, Consumer<Boolean> onComplete) {
        // Reset before the thread starts so that an earlier cancellation does not stop this new
        // stream at once.
        streamCancelled = false;
        Thread t = new Thread(() -> {
            int offset = 0;
            boolean completedNormally = true;
            try {
                while (!streamCancelled) {
                    List<Audio> batch = audioDAO.findAll(STREAM_DB_BATCH, offset, false);
                    // An empty batch marks the end of the rows, and the run ends with
                    // completedNormally still true. With 120 rows the offsets are 0, 50 and 100,
                    // and the read at 120 comes back empty.
                    if (batch.isEmpty()) break;
                    for (Audio audio : batch) {
                        if (streamCancelled) { completedNormally = false; break; }
                        try {
                            // A relations failure is only logged and the item is still delivered,
                            // so one bad record does not end the stream.
                            audioDAO.loadRelations(audio);
                        } catch (SQLException e) {
                            System.err.println("Error loading relations for audio ID " + audio.getId() + ": " + e.getMessage());
                        }
                        onItem.accept(audio);
                    }
                    // Advances by the number of rows actually returned, so a short last batch
                    // still gives the right next offset.
                    offset += batch.size();
                }
                // Catches a cancellation first seen at the while check, after a full batch was
                // delivered.
                if (streamCancelled) completedNormally = false;
            } catch (SQLException e) {
                System.err.println("streamAllAudio DB error at offset " + offset + ": " + e.getMessage());
                completedNormally = false;
            }
            // Runs on the stream thread, not the caller's thread. A null callback is skipped.
            if (onComplete != null) onComplete.accept(completedNormally);
        });
        t.start();
    }

    /**
     * Mirrors streamAllAudio but uses its own flag, so the two streams can be cancelled
     * independently.
     */
    public void streamFavorites(Consumer<Audio> onItem, Consumer<Boolean> onComplete) {
        favoritesStreamCancelled = false;
        Thread t = new Thread(() -> {
            int offset = 0;
            boolean completedNormally = true;
            try {
                while (!favoritesStreamCancelled) {
                    List<Audio> batch = audioDAO.findFavorites(STREAM_DB_BATCH, offset, false);
                    if (batch.isEmpty()) break;
                    for (Audio audio : batch) {
                        if (favoritesStreamCancelled) { completedNormally = false; break; }
                        try {
                            audioDAO.loadRelations(audio);
                        } catch (SQLException e) {
                            System.err.println("Error loading relations for favorite audio ID " + audio.getId() + ": " + e.getMessage());
                        }
                        onItem.accept(audio);
                    }
                    offset += batch.size();
                }
                if (favoritesStreamCancelled) completedNormally = false;
            } catch (SQLException e) {
                System.err.println("streamFavorites DB error at offset " + offset + ": " + e.getMessage());
                completedNormally = false;
            }
            if (onComplete != null) onComplete.accept(completedNormally);
        });
        t.start();
    }

    public List<Audio> searchWithLazyLoading(String query, int batchSize) throws SQLException {
        // Objects.equals also accepts null queries. Any change of query restarts paging at offset
        // 0.
        if (!Objects.equals(query, currentQuery)) {
            currentQuery = query;
            currentBatchStart = 0;
        }
        List<Audio> rawBatch = audioDAO.search(query, batchSize, currentBatchStart, false);

        for (Audio audio : rawBatch) {
            try {
                audioDAO.loadRelations(audio);
            } catch (Exception e) {
                System.err.println("Error loading audio relations for ID " + audio.getId() + ": " + e.getMessage());
            }
        }

        // With batchSize 20, a full page moves the offset from 0 to 20, and a short page of 7 then
        // moves it to 27. An empty page leaves it unchanged, so later calls with the same query
        // keep returning empty.
        currentBatchStart += rawBatch.size();
        return rawBatch;
    }

}
